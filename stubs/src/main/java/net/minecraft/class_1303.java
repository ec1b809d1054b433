// Stand-in for Minecraft's ExperienceOrbEntity under its intermediary name: only the type (a mixin target).
package net.minecraft;

import java.util.UUID;

import net.minecraft.world.entity.ExperienceOrb;

public class class_1303 extends ExperienceOrb implements class_1297 {
    public class_1303(UUID uuid) {
        super(uuid);
    }
}
