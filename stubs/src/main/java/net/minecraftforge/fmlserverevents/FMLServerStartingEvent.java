// Stand-in for Forge 1.17.1's FMLServerStartingEvent: posted once before the server takes players.
package net.minecraftforge.fmlserverevents;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class FMLServerStartingEvent extends Event {
    private final MinecraftServer server;

    public FMLServerStartingEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
