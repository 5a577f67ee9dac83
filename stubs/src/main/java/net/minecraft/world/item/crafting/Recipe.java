// Stand-in for Minecraft's Recipe. T is the crafting input, which the stand-in never uses.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T> {
    ItemStack getResultItem(RegistryAccess registryAccess);

    RecipeSerializer<?> getSerializer();

    RecipeType getType();

    NonNullList<Ingredient> getIngredients();
}
