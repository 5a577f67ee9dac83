// The host example: plays the game's part in starting a server with this mod installed.
package net.minecraft.server;

import com.example.modrecipe.ModRecipe;

import java.nio.file.Path;

import extendedcrafting.TableRecipe;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class Main {
    /** Starts the server on the world folder given as the one argument and lists its recipes. */
    public static void main(String[] args) throws Exception {
        TableRecipe.install();
        MinecraftServer server = new MinecraftServer(Path.of(args[0]));
        new ModRecipe();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            Recipe<?> recipe = holder.value();
            System.out.println(holder.id() + " ("
                    + BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer()) + ") -> "
                    + recipe.getResultItem(server.registryAccess()));
        }
    }
}
