// Stand-in for Minecraft's ShapedRecipe: JSON "pattern", "key" and "result".
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public class ShapedRecipe implements Recipe<Void> {
    public static final RecipeSerializer<ShapedRecipe> SERIALIZER = () -> ShapedRecipe::fromJson;

    private final int width;
    /** width x height, row-major; a space in the pattern is Ingredient.EMPTY. */
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(int width, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.width = width;
        this.ingredients = ingredients;
        this.result = result;
    }

    /**
     * Unlike Minecraft, this stub sets no 3x3 size limit, keeps blank edge rows and columns
     * instead of trimming them, and does not reject key symbols the pattern leaves unused.
     */
    public static ShapedRecipe fromJson(JsonObject json) {
        JsonArray pattern = json.getAsJsonArray("pattern");
        JsonObject key = json.getAsJsonObject("key");
        int width = pattern.get(0).getAsString().length();
        NonNullList<Ingredient> ingredients =
                NonNullList.withSize(width * pattern.size(), Ingredient.EMPTY);
        for (int r = 0; r < pattern.size(); r++) {
            String row = pattern.get(r).getAsString();
            if (row.length() != width) {
                throw new IllegalArgumentException("Pattern rows are not all " + width + " wide");
            }
            for (int c = 0; c < width; c++) {
                char symbol = row.charAt(c);
                if (symbol != ' ') {
                    JsonObject ingredient = key.getAsJsonObject(String.valueOf(symbol));
                    if (ingredient == null) {
                        throw new IllegalArgumentException("Pattern symbol '" + symbol + "' is not in the key");
                    }
                    ingredients.set(r * width + c, Ingredient.fromJson(ingredient));
                }
            }
        }
        return new ShapedRecipe(width, ingredients, ItemStack.fromJson(json.getAsJsonObject("result")));
    }

    public int getWidth() {
        return width;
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
