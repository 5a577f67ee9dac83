// Stand-in for the ExtendedCrafting mod's table recipes, shaped and shapeless, of a tier that
// sets the table's size. install() registers their serializers as the installed mod does.
package extendedcrafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

public class TableRecipe implements Recipe<Void> {
    public static final RecipeType TYPE = new RecipeType();
    /** JSON of a shaped crafting recipe, plus "tier". */
    public static final RecipeSerializer<TableRecipe> SHAPED =
            () -> json -> new TableRecipe(ShapedRecipe.fromJson(json), json.get("tier").getAsInt());
    /** JSON of a shapeless crafting recipe, plus "tier". */
    public static final RecipeSerializer<TableRecipe> SHAPELESS =
            () -> json -> new TableRecipe(ShapelessRecipe.fromJson(json), json.get("tier").getAsInt());

    /** The shaped or shapeless crafting recipe read from the same JSON. */
    private final Recipe<?> crafting;
    private final int tier;

    public TableRecipe(Recipe<?> crafting, int tier) {
        this.crafting = crafting;
        this.tier = tier;
    }

    public static void install() {
        BuiltInRegistries.RECIPE_TYPE.register(ResourceLocation.parse("extendedcrafting:table"), TYPE);
        BuiltInRegistries.RECIPE_SERIALIZER.register(
                ResourceLocation.parse("extendedcrafting:shaped_table"), SHAPED);
        BuiltInRegistries.RECIPE_SERIALIZER.register(
                ResourceLocation.parse("extendedcrafting:shapeless_table"), SHAPELESS);
    }

    public int getWidth() {
        return crafting instanceof ShapedRecipe shaped ? shaped.getWidth() : getIngredients().size();
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return crafting.getIngredients();
    }

    @Override
    public ItemStack getResultItem(RegistryAccess registryAccess) {
        return crafting.getResultItem(registryAccess);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return crafting instanceof ShapedRecipe ? SHAPED : SHAPELESS;
    }

    @Override
    public RecipeType getType() {
        return TYPE;
    }
}
