// Stand-in for Minecraft's PersistentProjectileEntity (AbstractArrow) under its intermediary name: only the type (a mixin target).
package net.minecraft;

import java.util.UUID;

import net.minecraft.world.entity.projectile.AbstractArrow;

public abstract class class_1665 extends AbstractArrow implements class_1297 {
    protected class_1665(UUID uuid, String name) {
        super(uuid, name);
    }
}
