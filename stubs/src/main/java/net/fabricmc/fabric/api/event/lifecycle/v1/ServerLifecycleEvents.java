// Stand-in for the Fabric API's ServerLifecycleEvents: server starting and stopping.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Only starting and stopping; the Fabric API also has started and stopped events.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(l -> s -> l.forEach(c -> c.onServerStarting(s)));
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(l -> s -> l.forEach(c -> c.onServerStopping(s)));

    private ServerLifecycleEvents() {
    }

    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}
