// Stand-in for Forge's ServerChatEvent: a player's chat line; cancelling it keeps it from being broadcast.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public class ServerChatEvent extends Event {
    public static final CancellableEventBus<ServerChatEvent> BUS = CancellableEventBus.create(ServerChatEvent.class);
    private final ServerPlayer player;
    private final String message;

    public ServerChatEvent(ServerPlayer player, String message) {
        this.player = player;
        this.message = message;
    }

    public ServerPlayer getPlayer() { return player; }

    public String getMessage() { return message; }
}
