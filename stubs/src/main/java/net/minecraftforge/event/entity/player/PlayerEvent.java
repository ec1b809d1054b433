// Stand-in for Forge's PlayerEvent and its login, logout and respawn events.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Extends Event directly, whereas Forge's PlayerEvent extends LivingEvent, so listeners for living
 * or entity events never get these here.
 */
public class PlayerEvent extends Event {
    private final Player player;

    public PlayerEvent(Player player) { this.player = player; }

    /** The older name of getEntity. */
    public Player getPlayer() { return player; }

    public Player getEntity() { return player; }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public static final EventBus<PlayerLoggedInEvent> BUS = EventBus.create(PlayerLoggedInEvent.class);

        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public static final EventBus<PlayerLoggedOutEvent> BUS = EventBus.create(PlayerLoggedOutEvent.class);

        public PlayerLoggedOutEvent(Player player) { super(player); }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        public static final EventBus<PlayerRespawnEvent> BUS = EventBus.create(PlayerRespawnEvent.class);

        public PlayerRespawnEvent(Player player) { super(player); }
    }
}
