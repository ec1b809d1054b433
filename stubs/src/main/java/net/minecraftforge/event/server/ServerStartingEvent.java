// Stand-in for Forge's ServerStartingEvent: posted when the server is starting.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Extends Event directly, not Forge's ServerLifecycleEvent.
 */
public class ServerStartingEvent extends Event {
    public static final EventBus<ServerStartingEvent> BUS = EventBus.create(ServerStartingEvent.class);
    private final MinecraftServer server;

    public ServerStartingEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
