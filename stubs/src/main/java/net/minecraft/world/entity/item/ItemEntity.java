// Stand-in for Minecraft's ItemEntity: only the type (a mixin target).
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public class ItemEntity extends Entity {
    public ItemEntity(UUID uuid) { super(uuid, "Item"); }
}
