// Stand-in for Minecraft's PlayerList: the online players by UUID, and operator levels.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public ServerPlayer getPlayer(UUID id) { return players.get(id); }

    public ServerPlayer m_11259_(UUID id) { return getPlayer(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players.values()) if (player.getName().getString().equalsIgnoreCase(name)) return player;
        return null;
    }

    public List<ServerPlayer> getPlayers() { return new ArrayList<>(players.values()); }

    public void placeNewPlayer(ServerPlayer player) { players.put(player.getUUID(), player); }

    public void remove(ServerPlayer player) { if (players.remove(player.getUUID(), player)) server.playerLeft(player); }

    /** A new player object for the same profile and connection takes the old one's place. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAll) {
        // The keepAll flag is ignored here and nothing carries over from the old player to the new
        // one, whereas the game copies data from the old player into the new object.
        ServerPlayer next = new ServerPlayer(server, old.getUUID(), old.getName().getString());
        next.connection = old.connection;
        next.f_8906_ = old.connection;
        next.connection.player = next;
        players.put(old.getUUID(), next);
        return next;
    }

    public void op(UUID id, int level) { ops.put(id, level); }

    public int getPermissionLevel(UUID id) { return ops.getOrDefault(id, 0); }
}
