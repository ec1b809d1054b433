// Stand-in for Minecraft's ExperienceOrb: only the type (a mixin target).
package net.minecraft.world.entity;

import java.util.UUID;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(UUID uuid) { super(uuid, "Experience Orb"); }
}
