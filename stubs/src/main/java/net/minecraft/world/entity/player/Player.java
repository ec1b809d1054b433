// Stand-in for Minecraft's Player: an entity with abilities.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final Abilities abilities = new Abilities();

    protected Player(UUID uuid, String name) { super(uuid, name); }

    public Abilities getAbilities() { return abilities; }

    public Abilities m_150110_() { return getAbilities(); }
}
