// Stand-in for Minecraft's ItemStack: an item, a count and the components set on it.
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final int count;
    private DataComponentPatch components = DataComponentPatch.EMPTY;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** Reads {"id", "count" (default 1), "components"}; a missing id throws. */
    public static ItemStack fromJson(JsonObject json) {
        ItemStack stack = new ItemStack(
                BuiltInRegistries.ITEM.get(ResourceLocation.parse(json.get("id").getAsString())),
                json.has("count") ? json.get("count").getAsInt() : 1);
        if (json.has("components")) {
            stack.applyComponents(DataComponentPatch.CODEC
                    .parse(JsonOps.INSTANCE, json.get("components")).getOrThrow());
        }
        return stack;
    }

    /** Compares the items alone, not counts or components. */
    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.item == b.item;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public Item getItem() {
        // Unlike Minecraft, whose getItem gives air for an empty stack, this stub returns the
        // stored item, which is null for EMPTY.
        return item;
    }

    public int getCount() {
        return count;
    }

    public ItemStack copy() {
        ItemStack copy = new ItemStack(item, count);
        copy.components = components;
        return copy;
    }

    public DataComponentPatch getComponentsPatch() {
        return components;
    }

    public void applyComponents(DataComponentPatch patch) {
        Map<String, JsonElement> merged = new LinkedHashMap<>(components.components());
        merged.putAll(patch.components());
        components = new DataComponentPatch(merged);
    }

    @Override
    public String toString() {
        // Minecraft prints just the count and item (an empty stack as 0 air); this stub prints
        // "empty" or appends the components.
        return isEmpty() ? "empty" : count + " " + BuiltInRegistries.ITEM.getKey(item)
                + (components.isEmpty() ? "" : " " + components.components());
    }
}
