// Stand-in for Minecraft's StatusEffectInstance (MobEffectInstance) under its intermediary name.
package net.minecraft;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class class_1293 extends MobEffectInstance {
    public class_1293(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        super(effect, duration, amplifier, ambient, visible);
    }
}
