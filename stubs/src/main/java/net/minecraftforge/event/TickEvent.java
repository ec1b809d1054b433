// Stand-in for Forge's TickEvent: the server tick, posted as Pre (START) and Post (END) each tick.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class TickEvent extends Event {
    public enum Phase { START, END }

    public final Phase phase;

    protected TickEvent(Phase phase) { this.phase = phase; }

    public static class ServerTickEvent extends TickEvent {
        /**
         * Carries only the phase, while Forge's server tick event also holds the server and a
         * has-time check.
         */
        protected ServerTickEvent(Phase phase) { super(phase); }

        public static class Pre extends ServerTickEvent {
            public static final EventBus<Pre> BUS = EventBus.create(Pre.class);

            public Pre() { super(Phase.START); }
        }

        public static class Post extends ServerTickEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);

            public Post() { super(Phase.END); }
        }
    }
}
