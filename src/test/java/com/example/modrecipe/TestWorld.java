/*
 * Shared setup for the tests: it writes JSON files into a temporary world, starts a server on that
 * world the way the host program does, and looks up recipes by the item they make.
 */
package com.example.modrecipe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import extendedcrafting.TableRecipe;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Starts a stand-in server on a temporary world with the mod installed, as the host does. */
final class TestWorld {
    /**
     * A shapeless coal-to-diamond datapack recipe, used as the one the mod's saved recipes must
     * replace.
     */
    static final String COAL_TO_DIAMOND =
            "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"item\":\"minecraft:coal\"}],"
                    + "\"result\":{\"id\":\"minecraft:diamond\"}}";

    static {
        // Runs once per JVM: the table serializers are registered before the mod is constructed,
        // and the mod is constructed only once, however many servers the tests start.
        TableRecipe.install();
        new ModRecipe();
    }

    static void write(Path file, String json) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    static MinecraftServer start(Path world) throws IOException {
        MinecraftServer server = new MinecraftServer(world);
        // The started event is posted after the constructor has loaded the datapacks, and that is
        // how the mod gets to swap in its saved recipes.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), 1);
    }

    static List<ItemStack> grid() {
        // 81 empty slots, a 9 by 9 grid indexed as row * 9 + column.
        return new ArrayList<>(Collections.nCopies(81, ItemStack.EMPTY));
    }

    /** The recipes in the server's manager that make the item. */
    static List<RecipeHolder<?>> holdersFor(MinecraftServer server, String item) {
        List<RecipeHolder<?>> holders = new ArrayList<>();
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            // Compares items only, so the count and components of the result are ignored.
            if (ItemStack.isSameItem(holder.value().getResultItem(server.registryAccess()), stack(item))) {
                holders.add(holder);
            }
        }
        return holders;
    }

    /** Ids of the recipes in the server's manager that make the item. */
    static List<String> recipesFor(MinecraftServer server, String item) {
        return holdersFor(server, item).stream().map(holder -> holder.id().toString()).toList();
    }
}
