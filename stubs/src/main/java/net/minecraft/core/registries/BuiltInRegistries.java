// Stand-in for Minecraft's BuiltInRegistries: the three registries the project reads.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

public final class BuiltInRegistries {
    /** Any id names an item. */
    public static final Registry<Item> ITEM = new Registry<>(id -> new Item());
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = new Registry<>(null);
    public static final Registry<RecipeType> RECIPE_TYPE = new Registry<>(null);

    static {
        // Only two recipe serializers and one recipe type are registered here, whereas the game's
        // registries hold every vanilla entry.
        RECIPE_SERIALIZER.register(ResourceLocation.parse("minecraft:crafting_shaped"),
                ShapedRecipe.SERIALIZER);
        RECIPE_SERIALIZER.register(ResourceLocation.parse("minecraft:crafting_shapeless"),
                ShapelessRecipe.SERIALIZER);
        RECIPE_TYPE.register(ResourceLocation.parse("minecraft:crafting"), RecipeType.CRAFTING);
    }

    private BuiltInRegistries() {
    }
}
