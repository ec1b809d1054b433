// Stand-in for Minecraft's PlayerManager (PlayerList) under its intermediary name: wraps the server's mojang-named PlayerList.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class class_3324 {
    private final MinecraftServer server;

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    /** The online player with this UUID, or null. */
    public class_3222 method_14602(UUID id) {
        return server.getPlayerList().getPlayer(id) instanceof class_3222 player ? player : null;
    }

    /** Respawns: a new player object for the same profile and connection takes the old one's place. */
    public class_3222 method_14556(class_3222 old, boolean alive) {
        class_3222 next = new class_3222(server, old.getUUID(), old.getName().getString());
        class_3244 listener = old.field_13987;
        next.connection = listener;
        next.f_8906_ = listener;
        next.field_13987 = listener;
        listener.player = next;
        listener.field_14140 = next;
        server.getPlayerList().placeNewPlayer(next);
        return next;
    }
}
