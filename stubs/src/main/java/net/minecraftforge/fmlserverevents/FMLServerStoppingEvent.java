// Stand-in for Forge 1.17.1's FMLServerStoppingEvent: posted when the server stops.
package net.minecraftforge.fmlserverevents;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class FMLServerStoppingEvent extends Event {
    private final MinecraftServer server;

    public FMLServerStoppingEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
