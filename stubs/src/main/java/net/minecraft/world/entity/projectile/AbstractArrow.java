// Stand-in for Minecraft's AbstractArrow: only the type (a mixin target).
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public abstract class AbstractArrow extends Entity {
    protected AbstractArrow(UUID uuid, String name) { super(uuid, name); }
}
