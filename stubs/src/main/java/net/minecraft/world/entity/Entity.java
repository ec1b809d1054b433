// Stand-in for Minecraft's Entity: a UUID, a name and the entities riding it.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class Entity {
    private final UUID uuid;
    private final Component name;
    private final List<Entity> passengers = new ArrayList<>();
    private double x, y, z;

    protected Entity(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = Component.literal(name);
    }

    public UUID getUUID() { return uuid; }

    /** Forge's SRG names (m_..._/f_..._) of the members below, as the SRG-named adapters call them. */
    public UUID m_20148_() { return getUUID(); }

    /** getUUID up to game 1.18.2. */
    public UUID m_142081_() { return getUUID(); }

    public Component m_7755_() { return getName(); }

    public List<Entity> m_20197_() { return getPassengers(); }

    public double m_20185_() { return getX(); }

    public double m_20186_() { return getY(); }

    public double m_20189_() { return getZ(); }

    public Component getName() { return name; }

    public List<Entity> getPassengers() { return passengers; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public enum RemovalReason { KILLED, DISCARDED, CHANGED_DIMENSION }
}
