// Stand-in for Minecraft's ItemEntity under its intermediary name: only the type (a mixin target).
package net.minecraft;

import java.util.UUID;

import net.minecraft.world.entity.item.ItemEntity;

public class class_1542 extends ItemEntity implements class_1297 {
    public class_1542(UUID uuid) {
        super(uuid);
    }
}
