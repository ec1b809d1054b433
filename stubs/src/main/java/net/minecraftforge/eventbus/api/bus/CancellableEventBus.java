// Stand-in for Forge's per-event bus of a cancellable event: a listener returning true cancels it.
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Predicate;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public final class CancellableEventBus<T extends Event> {
    private final Class<T> type;

    private CancellableEventBus(Class<T> type) { this.type = type; }

    public static <T extends Event> CancellableEventBus<T> create(Class<T> type) { return new CancellableEventBus<>(type); }

    public void addListener(Predicate<T> listener) {
        MinecraftForge.EVENT_BUS.addListener(type, event -> {
            if (listener.test(event)) { event.setCanceled(true); }
        });
    }
}
