// Stand-in for Minecraft's StatusEffects (MobEffects) under its intermediary name: the effects this project applies.
package net.minecraft;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

public final class class_1294 {
    /** Blindness. */
    public static final MobEffect field_5919 = MobEffects.BLINDNESS;

    private class_1294() {
    }
}
