// Stand-in for Minecraft's Entity under its intermediary name: an interface over the mojang-named Entity stand-in, so class_3222 can extend ServerPlayer.
package net.minecraft;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

public interface class_1297 {
    /** The UUID. */
    default UUID method_5667() {
        return ((Entity) this).getUUID();
    }

    /** The passengers. */
    default List<class_1297> method_5685() {
        return ((Entity) this).getPassengers().stream().filter(class_1297.class::isInstance).map(class_1297.class::cast).toList();
    }
}
