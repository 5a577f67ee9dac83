// Stand-in for Minecraft's RecipeManager (with NeoForge's replaceRecipes): the server's recipes.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecipeManager {
    private List<RecipeHolder<?>> recipes = List.of();

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes;
    }

    /**
     * Unlike NeoForge's version, this builds no by-type or by-id lookup maps.
     */
    public void replaceRecipes(Iterable<RecipeHolder<?>> newRecipes) {
        List<RecipeHolder<?>> list = new ArrayList<>();
        newRecipes.forEach(list::add);
        recipes = List.copyOf(list);
    }
}
