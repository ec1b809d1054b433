// Stand-in for the Fabric API's ServerPlayerEvents: after a player respawned as a new entity.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3222;

public final class ServerPlayerEvents {
    public static final Event<AfterRespawn> AFTER_RESPAWN = new Event<>(l -> (o, n, a) -> l.forEach(c -> c.afterRespawn(o, n, a)));

    private ServerPlayerEvents() {
    }

    public interface AfterRespawn {
        void afterRespawn(class_3222 oldPlayer, class_3222 newPlayer, boolean alive);
    }
}
