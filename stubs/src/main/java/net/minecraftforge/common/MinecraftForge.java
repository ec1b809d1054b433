// Stand-in for Forge's MinecraftForge: the game event bus.
package net.minecraftforge.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new Bus();

    private MinecraftForge() {}

    /** Calls each listener whose event type (read from the lambda) the posted event is an instance of. */
    private static final class Bus implements IEventBus {
        private record Listener(Class<?> type, Consumer<Event> action) {}

        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Event> void addListener(Consumer<T> listener) {
            Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
            if (type == TypeResolver.Unknown.class) throw new IllegalArgumentException("Cannot tell the event type of " + listener);
            addListener((Class<T>) type, listener);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) { listeners.add(new Listener(type, (Consumer<Event>) listener)); }

        @Override
        public boolean post(Event event) {
            // Listeners run in the order added, even after one cancels the event; Forge's bus
            // orders them by priority and skips cancelled events for listeners not marked to
            // receive them.
            for (Listener listener : listeners) if (listener.type().isInstance(event)) listener.action().accept(event);
            return event.isCanceled();
        }
    }
}
