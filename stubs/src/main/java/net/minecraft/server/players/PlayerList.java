// Stand-in for Minecraft's PlayerList. No players connect to the stand-in server, so it keeps
// the packets it was asked to send to all of them.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class PlayerList {
    private final List<Packet> broadcast = new ArrayList<>();

    public void broadcastAll(Packet packet) {
        broadcast.add(packet);
    }

    public List<Packet> getBroadcastPackets() {
        return broadcast;
    }
}
