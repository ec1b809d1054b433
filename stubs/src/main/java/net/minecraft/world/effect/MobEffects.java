// Stand-in for Minecraft's MobEffects: the effects this project applies.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect BLINDNESS = new MobEffect("blindness");
    /** BLINDNESS under its SRG name. */
    public static final MobEffect f_19610_ = BLINDNESS;
    /** The name the 1.20.2 to 1.20.4 adapters use for blindness. */

    private MobEffects() {}
}
