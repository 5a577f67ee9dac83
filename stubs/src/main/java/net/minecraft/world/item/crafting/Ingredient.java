// Stand-in for Minecraft's Ingredient: the stacks that fit one slot of a recipe.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) {
        this.items = items;
    }

    /** Keeps copies of the stacks, components included. */
    public static Ingredient of(ItemStack... stacks) {
        ItemStack[] items = new ItemStack[stacks.length];
        for (int i = 0; i < stacks.length; i++) {
            items[i] = stacks[i].copy();
        }
        return new Ingredient(items);
    }

    /** Reads {"item": id}; as in the game, other fields such as components are not read. */
    public static Ingredient fromJson(JsonObject json) {
        return of(new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.parse(json.get("item").getAsString())), 1));
    }

    public ItemStack[] getItems() {
        return items;
    }
}
