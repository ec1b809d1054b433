// Stand-in for Minecraft's Abilities: walking and flying speed, starting at the game's defaults.
package net.minecraft.world.entity.player;

public class Abilities {
    private float walkingSpeed = 0.1F;
    private float flyingSpeed = 0.05F;

    public float getWalkingSpeed() { return walkingSpeed; }

    public void setWalkingSpeed(float speed) { walkingSpeed = speed; }

    public float getFlyingSpeed() { return flyingSpeed; }

    public void setFlyingSpeed(float speed) { flyingSpeed = speed; }

    /** SRG names of setWalkingSpeed and setFlyingSpeed. */
    public void m_35948_(float speed) { setWalkingSpeed(speed); }

    public void m_35943_(float speed) { setFlyingSpeed(speed); }
}
