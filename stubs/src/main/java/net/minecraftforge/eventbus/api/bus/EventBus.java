// Stand-in for Forge's per-event bus (an event class's BUS field): its listeners join MinecraftForge.EVENT_BUS.
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Consumer;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public final class EventBus<T extends Event> {
    private final Class<T> type;

    private EventBus(Class<T> type) { this.type = type; }

    public static <T extends Event> EventBus<T> create(Class<T> type) { return new EventBus<>(type); }

    public void addListener(Consumer<T> listener) { MinecraftForge.EVENT_BUS.addListener(type, listener); }
}
