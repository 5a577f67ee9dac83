/*
 * Exercises saving a recipe from the editor's 81-slot grid and reading recipes back into it,
 * against a fresh server for each test. Each test first writes two datapack recipes, coal to
 * diamond and a tier-3 shaped table recipe for a nether star, then starts the server and calls
 * DynamicRecipeManager.saveAndRegisterRecipe or findExistingRecipe. The checks cover the JSON
 * written under the world's modrecipe folder, the recipes left in the server's manager for the
 * result item, and the last recipe packet broadcast to players. Slot indexes are row * 9 + column,
 * whatever grid size is passed.
 */
package com.example.modrecipe;

import static com.example.modrecipe.TestWorld.grid;
import static com.example.modrecipe.TestWorld.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import extendedcrafting.TableRecipe;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorTest {
    /**
     * Component patch that gives a stack a custom name; it shows whether components survive saving
     * and loading, and it tells two otherwise equal stacks apart.
     */
    private static final DataComponentPatch NAMED_KEY =
            new DataComponentPatch(Map.of("minecraft:custom_name", JsonParser.parseString("\"\\\"Key\\\"\"")));

    /**
     * A new temporary folder for each test serves as the world, so saved files never carry over
     * from one test to the next.
     */
    @TempDir
    Path world;
    MinecraftServer server;

    @BeforeEach
    void start() throws Exception {
        TestWorld.write(world.resolve("datapacks/base/data/minecraft/recipe/diamond.json"), TestWorld.COAL_TO_DIAMOND);
        TestWorld.write(world.resolve("datapacks/base/data/extendedcrafting/recipe/star.json"),
                "{\"type\":\"extendedcrafting:shaped_table\",\"tier\":3,\"pattern\":[\"A \",\" B\"],"
                        + "\"key\":{\"A\":{\"item\":\"minecraft:ghast_tear\"},\"B\":{\"item\":\"minecraft:skull\"}},"
                        + "\"result\":{\"id\":\"minecraft:nether_star\"}}");
        // The server is started only after the datapack files exist, because its constructor reads
        // the datapacks once and never again.
        server = TestWorld.start(world);
    }

    /**
     * Uses a plain stack of the item as the result, so the saved result has no components.
     */
    private void save(String item, int gridSize, boolean shapeless, int count, List<ItemStack> grid) throws Exception {
        DynamicRecipeManager.saveAndRegisterRecipe(server, stack(item), gridSize, shapeless, count, grid);
    }

    /**
     * Saved file names follow the recipe id, so modrecipe:diamond_custom is stored as
     * modrecipe_diamond_custom.json.
     */
    private JsonObject saved(String file) throws Exception {
        return JsonParser.parseString(Files.readString(world.resolve("modrecipe").resolve(file))).getAsJsonObject();
    }

    /**
     * Takes the first recipe that makes the item; after a save the tests expect only one, so the
     * order does not matter.
     */
    private Recipe<?> injected(String item) {
        return TestWorld.holdersFor(server, item).get(0).value();
    }

    @Test
    void savesShapedRecipeFromCraftingGridAndReplacesOthers() throws Exception {
        List<ItemStack> grid = grid();
        // Row 1 column 1 and row 2 column 2 give a 2 by 2 bounding box, so the pattern is trimmed
        // to two rows of two and the empty cells become spaces.
        grid.set(1 * 9 + 1, stack("minecraft:iron_ingot"));
        grid.set(2 * 9 + 2, stack("minecraft:iron_ingot"));
        save("minecraft:diamond", 3, false, 2, grid);

        JsonObject json = saved("modrecipe_diamond_custom.json");
        assertEquals("modrecipe:diamond_custom", json.get("custom_recipe_id").getAsString());
        assertEquals("minecraft:crafting_shaped", json.get("type").getAsString());
        assertEquals("[\"A \",\" A\"]", json.get("pattern").toString());
        assertEquals("{\"A\":{\"item\":\"minecraft:iron_ingot\"}}", json.get("key").toString());
        assertEquals("{\"id\":\"minecraft:diamond\",\"count\":2}", json.get("result").toString());
        // The datapack coal-to-diamond recipe is gone, because the saved recipe replaces the other
        // recipes for the same item.
        assertEquals(List.of("modrecipe:diamond_custom"), TestWorld.recipesFor(server, "minecraft:diamond"));
        // The last broadcast packet must carry the new recipe, so connected clients get the
        // updated list.
        List<?> sent = server.getPlayerList().getBroadcastPackets();
        assertTrue(((ClientboundUpdateRecipesPacket) sent.get(sent.size() - 1)).getRecipes()
                .stream().anyMatch(h -> h.id().toString().equals("modrecipe:diamond_custom")));
    }

    @Test
    void shapelessKeepsNonEmptyStacksInOrderWithTheirComponents() throws Exception {
        List<ItemStack> grid = grid();
        ItemStack named = stack("minecraft:stick");
        named.applyComponents(NAMED_KEY);
        grid.set(5, stack("minecraft:coal"));
        // Slot 5 is row 0 column 5 and slot 40 is row 4 column 4, both outside a 3 by 3 area, yet
        // shapeless saving keeps both, in slot order: coal first, then the named stick.
        grid.set(40, named);
        save("minecraft:diamond", 3, true, 1, grid);

        JsonObject json = saved("modrecipe_diamond_custom.json");
        assertEquals("minecraft:crafting_shapeless", json.get("type").getAsString());
        assertEquals("[{\"item\":\"minecraft:coal\"},{\"item\":\"minecraft:stick\","
                + "\"components\":{\"minecraft:custom_name\":\"\\\"Key\\\"\"}}]", json.get("ingredients").toString());
        Recipe<?> recipe = injected("minecraft:diamond");
        // The loaded recipe keeps the difference as well: the plain ingredient has an empty patch
        // and the named one carries exactly NAMED_KEY.
        assertTrue(recipe.getIngredients().get(0).getItems()[0].getComponentsPatch().isEmpty());
        assertEquals(NAMED_KEY, recipe.getIngredients().get(1).getItems()[0].getComponentsPatch());
    }

    @Test
    void shapedKeysTellComponentsApartAndKeepThemOnIngredientsAndResult() throws Exception {
        List<ItemStack> grid = grid();
        ItemStack named = stack("minecraft:iron_ingot");
        named.applyComponents(NAMED_KEY);
        // The same item sits in slots 0 and 1, differing only by its name, so it needs two keys: A
        // for the plain ingot and B for the named one.
        grid.set(0, stack("minecraft:iron_ingot"));
        grid.set(1, named);
        ItemStack result = stack("minecraft:diamond");
        result.applyComponents(NAMED_KEY);
        // Called directly because the result itself carries components, which must reach both the
        // JSON and the loaded recipe's result.
        DynamicRecipeManager.saveAndRegisterRecipe(server, result, 3, false, 1, grid);

        JsonObject json = saved("modrecipe_diamond_custom.json");
        assertEquals("[\"AB\"]", json.get("pattern").toString());
        assertFalse(json.getAsJsonObject("key").getAsJsonObject("A").has("components"));
        assertEquals(NAMED_KEY.components().get("minecraft:custom_name"),
                json.getAsJsonObject("key").getAsJsonObject("B").getAsJsonObject("components").get("minecraft:custom_name"));
        Recipe<?> recipe = injected("minecraft:diamond");
        assertTrue(recipe.getIngredients().get(0).getItems()[0].getComponentsPatch().isEmpty());
        assertEquals(NAMED_KEY, recipe.getIngredients().get(1).getItems()[0].getComponentsPatch());
        assertEquals(NAMED_KEY, recipe.getResultItem(server.registryAccess()).getComponentsPatch());
    }

    @Test
    void savingAgainReusesTheSavedIdAndLeavesOneFile() throws Exception {
        // An earlier saved file whose custom_recipe_id does not match its file name; a save for
        // diamond must reuse that id rather than make modrecipe:diamond_custom.
        TestWorld.write(world.resolve("modrecipe/old_diamond.json"),
                "{\"custom_recipe_id\":\"modrecipe:old_diamond\",\"type\":\"minecraft:crafting_shapeless\","
                        + "\"ingredients\":[{\"item\":\"minecraft:dirt\"}],\"result\":{\"id\":\"minecraft:diamond\"}}");
        // Restarted so that the file just written gets loaded; the server from start() was created
        // before the file existed.
        server = TestWorld.start(world);
        List<ItemStack> grid = grid();
        grid.set(0, stack("minecraft:coal"));
        save("minecraft:diamond", 3, false, 1, grid);
        // The second save changes the shape and the count on the same id, so the loaded result
        // must end up with this save's count of 3.
        save("minecraft:diamond", 3, true, 3, grid);

        try (var files = Files.list(world.resolve("modrecipe"))) {
            // Only one file remains: old_diamond.json has been replaced by the file named after
            // the id.
            assertEquals(List.of("modrecipe_old_diamond.json"), files.map(f -> f.getFileName().toString()).toList());
        }
        assertEquals("modrecipe:old_diamond", saved("modrecipe_old_diamond.json").get("custom_recipe_id").getAsString());
        assertEquals(List.of("modrecipe:old_diamond"), TestWorld.recipesFor(server, "minecraft:diamond"));
        assertEquals(3, injected("minecraft:diamond").getResultItem(server.registryAccess()).getCount());
    }

    @Test
    void largerGridsSaveAsExtendedCraftingTableRecipes() throws Exception {
        List<ItemStack> grid = grid();
        grid.set(0, stack("minecraft:iron_ingot"));
        grid.set(6 * 9 + 6, stack("minecraft:gold_ingot"));
        // Slots 0 and 6 * 9 + 6 span seven rows and seven columns, so at grid size 7 the pattern
        // keeps all seven rows.
        save("minecraft:diamond", 7, false, 1, grid);
        // The same grid, saved shapeless at size 5 for another item, checks the tier given to the
        // smaller table.
        save("minecraft:emerald", 5, true, 1, grid);

        JsonObject shaped = saved("modrecipe_diamond_custom.json");
        assertEquals("extendedcrafting:shaped_table", shaped.get("type").getAsString());
        // The tier follows the grid size: size 7 gives tier 3 here, and size 5 gives tier 2 below.
        assertEquals(3, shaped.get("tier").getAsInt());
        assertEquals(7, shaped.getAsJsonArray("pattern").size());
        // The table recipe's result holds the item id under item as well as under id.
        assertEquals("{\"id\":\"minecraft:diamond\",\"count\":1,\"item\":\"minecraft:diamond\"}",
                shaped.get("result").toString());
        JsonObject shapeless = saved("modrecipe_emerald_custom.json");
        assertEquals("extendedcrafting:shapeless_table", shapeless.get("type").getAsString());
        assertEquals(2, shapeless.get("tier").getAsInt());
        assertInstanceOf(TableRecipe.class, injected("minecraft:diamond"));
        assertInstanceOf(TableRecipe.class, injected("minecraft:emerald"));
        // The datapack coal recipe is replaced even though the new recipe is of another type.
        assertEquals(List.of("modrecipe:diamond_custom"), TestWorld.recipesFor(server, "minecraft:diamond"));
    }

    @Test
    void emptyShapedGridThrowsAndWritesNothing() {
        // A shaped grid with no stacks has no pattern to save, so the save must fail before any
        // file is written.
        assertThrows(IllegalArgumentException.class, () -> save("minecraft:diamond", 3, false, 1, grid()));
        assertFalse(Files.exists(world.resolve("modrecipe/modrecipe_diamond_custom.json")));
    }

    @Test
    void readsRecipesBackIntoTheGrid() throws Exception {
        List<ItemStack> grid = grid();
        ItemStack named = stack("minecraft:iron_ingot");
        named.applyComponents(NAMED_KEY);
        grid.set(1 * 9 + 1, named);
        grid.set(2 * 9 + 2, stack("minecraft:gold_ingot"));
        grid.set(3 * 9 + 3, stack("minecraft:coal"));
        grid.set(4 * 9 + 4, stack("minecraft:stick"));
        // Only slots (1,1) and (2,2) lie inside the 3 by 3 area, and the read-back below expects a
        // 2 by 2 pattern of just those two.
        save("minecraft:diamond", 3, false, 4, grid);
        save("minecraft:beacon", 7, false, 1, grid);
        save("minecraft:emerald", 3, true, 1, grid);

        DynamicRecipeManager.ExistingRecipeInfo shaped = DynamicRecipeManager.findExistingRecipe(
                server.getRecipeManager(), stack("minecraft:diamond"), server.registryAccess());
        assertEquals("modrecipe:diamond_custom", shaped.recipeId.toString());
        // A 2 by 2 pattern reads back as grid size 2, placed at the top left: the named iron at
        // slot 0 and the gold at row 1 column 1, which is slot 10.
        assertEquals(2, shaped.gridSize);
        assertFalse(shaped.shapeless);
        assertEquals(4, shaped.outputCount);
        assertEquals(NAMED_KEY, shaped.ingredients.get(0).getComponentsPatch());
        assertTrue(ItemStack.isSameItem(stack("minecraft:gold_ingot"), shaped.ingredients.get(10)));
        assertTrue(shaped.ingredients.get(1).isEmpty());

        DynamicRecipeManager.ExistingRecipeInfo shapeless = DynamicRecipeManager.findExistingRecipe(
                server.getRecipeManager(), stack("minecraft:emerald"), server.registryAccess());
        // Shapeless ingredients refill the grid three to a row in saved order (iron, gold, coal,
        // stick), so the stick lands at slot 9, which is row 1 column 0.
        assertTrue(shapeless.shapeless);
        assertEquals(3, shapeless.gridSize);
        assertEquals(NAMED_KEY, shapeless.ingredients.get(0).getComponentsPatch());
        assertTrue(ItemStack.isSameItem(stack("minecraft:gold_ingot"), shapeless.ingredients.get(1)));
        assertTrue(ItemStack.isSameItem(stack("minecraft:stick"), shapeless.ingredients.get(1 * 9)));

        DynamicRecipeManager.ExistingRecipeInfo smallTable = DynamicRecipeManager.findExistingRecipe(
                server.getRecipeManager(), stack("minecraft:beacon"), server.registryAccess());
        // A table recipe reads back at its table size of 7, not at its pattern size; its 4 by 4
        // pattern starts at the top left, which moves the stick from row 4 column 4 to row 3
        // column 3.
        assertEquals(7, smallTable.gridSize);
        assertTrue(ItemStack.isSameItem(stack("minecraft:stick"), smallTable.ingredients.get(3 * 9 + 3)));

        DynamicRecipeManager.ExistingRecipeInfo table = DynamicRecipeManager.findExistingRecipe(
                server.getRecipeManager(), stack("minecraft:nether_star"), server.registryAccess());
        // The datapack tier-3 table recipe reads back the same way: its two-row pattern puts the
        // ghast tear at slot 0 and the skull at slot 10.
        assertEquals(7, table.gridSize);
        assertTrue(ItemStack.isSameItem(stack("minecraft:ghast_tear"), table.ingredients.get(0)));
        assertTrue(ItemStack.isSameItem(stack("minecraft:skull"), table.ingredients.get(1 * 9 + 1)));

        // No recipe makes dirt, so there is nothing to read back.
        assertNull(DynamicRecipeManager.findExistingRecipe(
                server.getRecipeManager(), stack("minecraft:dirt"), server.registryAccess()));
    }
}
