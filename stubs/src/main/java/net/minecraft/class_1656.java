// Stand-in for Minecraft's PlayerAbilities under its intermediary name: the mojang-named Abilities of a player.
package net.minecraft;

import net.minecraft.world.entity.player.Abilities;

public final class class_1656 {
    private final Abilities abilities;

    public class_1656(Abilities abilities) {
        this.abilities = abilities;
    }

    /** Sets the walking speed. */
    public void method_7250(float speed) {
        abilities.setWalkingSpeed(speed);
    }

    /** Sets the flying speed. */
    public void method_7248(float speed) {
        abilities.setFlyingSpeed(speed);
    }
}
