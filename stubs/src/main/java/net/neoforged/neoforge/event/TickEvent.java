// Stand-in for the TickEvent of older NeoForge versions: a server tick event posted at its START and END.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public abstract class TickEvent extends Event {
    public enum Phase { START, END }

    public final Phase phase;

    protected TickEvent(Phase phase) { this.phase = phase; }

    public static class ServerTickEvent extends TickEvent {
        public ServerTickEvent(Phase phase) { super(phase); }
    }
}
