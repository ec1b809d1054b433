// Stand-in for Minecraft's PositionMoveRotation: only the target position the teleport mixins read.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position) {
}
