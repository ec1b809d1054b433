// Stand-in for the Fabric API's ServerPlayConnectionEvents: a player's play connection ready and closed.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Has no INIT event, which the Fabric API's ServerPlayConnectionEvents also defines.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>(l -> (h, p, s) -> l.forEach(c -> c.onPlayReady(h, p, s)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(l -> (h, s) -> l.forEach(c -> c.onPlayDisconnect(h, s)));

    private ServerPlayConnectionEvents() {
    }

    public interface Join {
        void onPlayReady(class_3244 handler, PacketSender sender, MinecraftServer server);
    }

    public interface Disconnect {
        void onPlayDisconnect(class_3244 handler, MinecraftServer server);
    }
}
