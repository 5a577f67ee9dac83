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
    public static final RecipeSerializer<TableRecipe> SHAPED = () -> json -> {
        ShapedRecipe shaped = ShapedRecipe.fromJson(json);
        return new TableRecipe(false, shaped.getWidth(), shaped.getIngredients(),
                shaped.getResultItem(null), json.get("tier").getAsInt());
    };
    /** JSON of a shapeless crafting recipe, plus "tier". */
    public static final RecipeSerializer<TableRecipe> SHAPELESS = () -> json -> {
        ShapelessRecipe shapeless = ShapelessRecipe.fromJson(json);
        return new TableRecipe(true, shapeless.getIngredients().size(),
                shapeless.getIngredients(), shapeless.getResultItem(null), json.get("tier").getAsInt());
    };

    private final boolean shapeless;
    private final int width;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;
    private final int tier;

    public TableRecipe(boolean shapeless, int width, NonNullList<Ingredient> ingredients,
            ItemStack result, int tier) {
        this.shapeless = shapeless;
        this.width = width;
        this.ingredients = ingredients;
        this.result = result;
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
        return shapeless ? SHAPELESS : SHAPED;
    }

    @Override
    public RecipeType getType() {
        return TYPE;
    }
}
