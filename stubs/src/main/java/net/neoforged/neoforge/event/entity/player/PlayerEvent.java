// Stand-in for NeoForge's PlayerEvent and the player events this project listens to.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public class PlayerEvent extends Event {
    private final Player player;

    public PlayerEvent(Player player) { this.player = player; }

    public Player getEntity() { return player; }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        private final boolean endConquered;

        public PlayerRespawnEvent(Player player, boolean endConquered) { super(player); this.endConquered = endConquered; }

        public boolean isEndConquered() { return endConquered; }
    }

    /** Posted when a respawn copies the old player into the new one; getEntity() is the new player. */
    public static class Clone extends PlayerEvent {
        private final Player original;
        private final boolean wasDeath;

        public Clone(Player player, Player original, boolean wasDeath) { super(player); this.original = original; this.wasDeath = wasDeath; }

        public Player getOriginal() { return original; }

        public boolean isWasDeath() { return wasDeath; }
    }
}
