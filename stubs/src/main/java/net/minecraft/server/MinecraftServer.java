// Stand-in for Minecraft's server: a world folder, the recipes of its datapacks, and its players.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike the game's server, this holds no levels and no tick loop, and building it loads the
 * recipes right away.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final Path worldDir;
    private final RegistryAccess registryAccess = new RegistryAccess() {
    };
    private final RecipeManager recipeManager = new RecipeManager();
    private final PlayerList playerList = new PlayerList();

    /** Loads every datapacks/<pack>/data/<ns>/recipe/<path>.json as the recipe ns:path. */
    public MinecraftServer(Path worldDir) throws IOException {
        this.worldDir = worldDir;
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        // Only folders under the world's datapacks directory are read, unlike the game, which also
        // loads its built-in vanilla data and zipped packs.
        Path packs = getWorldPath(LevelResource.DATAPACK_DIR);
        if (Files.isDirectory(packs)) {
            try (Stream<Path> walk = Files.walk(packs)) {
                for (Path file : (Iterable<Path>) walk.sorted()::iterator) {
                    Path rel = packs.relativize(file);
                    if (rel.getNameCount() < 5 || !rel.getName(1).toString().equals("data")
                            || !rel.getName(3).toString().equals("recipe") || !file.toString().endsWith(".json")) {
                        continue;
                    }
                    String path = rel.subpath(4, rel.getNameCount()).toString().replace('\\', '/');
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                            rel.getName(2).toString(), path.substring(0, path.length() - 5));
                    try (Reader reader = Files.newBufferedReader(file)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        String type = json.get("type").getAsString();
                        RecipeSerializer<?> serializer =
                                BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(type));
                        if (serializer == null) {
                            throw new IllegalArgumentException("Unknown recipe serializer " + type);
                        }
                        recipes.add(new RecipeHolder<>(id,
                                serializer.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow()));
                    } catch (Exception e) {
                        LOGGER.error("Couldn't load recipe {}: {}", id, e.getMessage());
                    }
                }
            }
        }
        recipeManager.replaceRecipes(recipes);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId());
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
