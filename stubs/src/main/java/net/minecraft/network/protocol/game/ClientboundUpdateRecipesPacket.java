// Stand-in for Minecraft's ClientboundUpdateRecipesPacket: the full recipe list sent to clients.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Unlike the game's packet, this one has no network encoding.
 */
public class ClientboundUpdateRecipesPacket implements Packet {
    private final List<RecipeHolder<?>> recipes;

    public ClientboundUpdateRecipesPacket(Collection<RecipeHolder<?>> recipes) {
        this.recipes = List.copyOf(recipes);
    }

    public List<RecipeHolder<?>> getRecipes() {
        return recipes;
    }
}
