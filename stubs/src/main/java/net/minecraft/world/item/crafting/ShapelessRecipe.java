// Stand-in for Minecraft's ShapelessRecipe: JSON "ingredients" and "result".
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public class ShapelessRecipe implements Recipe<Void> {
    public static final RecipeSerializer<ShapelessRecipe> SERIALIZER = () -> ShapelessRecipe::fromJson;

    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(NonNullList<Ingredient> ingredients, ItemStack result) {
        this.ingredients = ingredients;
        this.result = result;
    }

    /**
     * Unlike Minecraft, which rejects an empty ingredient list or more than nine entries, this
     * stub accepts any number, including none.
     */
    public static ShapelessRecipe fromJson(JsonObject json) {
        JsonArray array = json.getAsJsonArray("ingredients");
        NonNullList<Ingredient> ingredients = NonNullList.withSize(array.size(), Ingredient.EMPTY);
        for (int i = 0; i < array.size(); i++) {
            ingredients.set(i, Ingredient.fromJson(array.get(i).getAsJsonObject()));
        }
        return new ShapelessRecipe(ingredients, ItemStack.fromJson(json.getAsJsonObject("result")));
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(RegistryAccess registryAccess) {
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType getType() {
        return RecipeType.CRAFTING;
    }
}
