// Stand-in for Minecraft's Packet: a message the server sends to its clients.
package net.minecraft.network.protocol;

public interface Packet {
}
