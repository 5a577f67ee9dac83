// Stand-in for Minecraft's RecipeType: the kind of station a recipe is crafted in.
package net.minecraft.world.item.crafting;

public final class RecipeType {
    public static final RecipeType CRAFTING = new RecipeType();
}
