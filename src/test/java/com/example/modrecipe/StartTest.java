/*
 * Checks what the mod does when the server starts: recipe files in the world's modrecipe folder
 * are loaded and replace the datapack recipes for the same result item, and files it cannot use
 * are skipped without stopping the rest.
 */
package com.example.modrecipe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path world;

    @Test
    void savedRecipesReplaceDatapackRecipesWhenServerStarts() throws Exception {
        TestWorld.write(world.resolve("datapacks/base/data/minecraft/recipe/diamond.json"), TestWorld.COAL_TO_DIAMOND);
        TestWorld.write(world.resolve("datapacks/base/data/minecraft/recipe/stick.json"),
                "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"#\",\"#\"],"
                        + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:stick\"}}");
        // This file has no custom_recipe_id field, so its id comes from the file name:
        // modrecipe:my_diamond.
        TestWorld.write(world.resolve("modrecipe/my_diamond.json"),
                "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"item\":\"minecraft:dirt\"}],"
                        + "\"result\":{\"id\":\"minecraft:diamond\"}}");
        // This file has no result, so it must be skipped.
        TestWorld.write(world.resolve("modrecipe/no_result.json"),
                "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"item\":\"minecraft:dirt\"}]}");

        MinecraftServer server = TestWorld.start(world);

        assertEquals(List.of("modrecipe:my_diamond"), TestWorld.recipesFor(server, "minecraft:diamond"));
        assertEquals(List.of("minecraft:stick"), TestWorld.recipesFor(server, "minecraft:stick"));
        // Two recipes in all, because the datapack coal-to-diamond recipe was removed rather than
        // kept beside the saved one.
        assertEquals(2, server.getRecipeManager().getRecipes().size());
    }

    @Test
    void unreadableFilesAndUnknownTypesAreSkippedAndTheOthersLoad() throws Exception {
        // Truncated JSON here and, in the next file, a type with no registered serializer; both
        // must be skipped while gold.json still loads.
        TestWorld.write(world.resolve("modrecipe/broken.json"), "{\"result\": ");
        TestWorld.write(world.resolve("modrecipe/other_mod.json"),
                "{\"type\":\"othermod:press\",\"result\":{\"id\":\"minecraft:emerald\"}}");
        // custom_recipe_id wins over the file name, which gives modrecipe:gold_custom rather than
        // modrecipe:gold.
        TestWorld.write(world.resolve("modrecipe/gold.json"),
                "{\"custom_recipe_id\":\"modrecipe:gold_custom\",\"type\":\"minecraft:crafting_shapeless\","
                        + "\"ingredients\":[{\"item\":\"minecraft:dirt\"}],\"result\":{\"id\":\"minecraft:gold_ingot\"}}");

        MinecraftServer server = TestWorld.start(world);

        assertEquals(List.of("modrecipe:gold_custom"), TestWorld.recipesFor(server, "minecraft:gold_ingot"));
        assertEquals(1, server.getRecipeManager().getRecipes().size());
    }
}
