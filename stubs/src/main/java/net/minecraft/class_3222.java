// Stand-in for Minecraft's ServerPlayerEntity (ServerPlayer) under its intermediary name: the mojang-named ServerPlayer stand-in.
package net.minecraft;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;

public class class_3222 extends ServerPlayer implements class_1657 {
    /** The connection's packet listener. */
    public class_3244 field_13987;
    private final class_1799 held = new class_1799();
    private double x, y, z;

    public class_3222(MinecraftServer server, UUID id, String name) {
        super(server, id, name);
    }

    /** The name. */
    public class_2561 method_5477() {
        return class_2561.method_43470(getName().getString());
    }

    /** Sends a system message. */
    public void method_43496(class_2561 message) {
        sendSystemMessage(message);
    }

    /** The player's command source. */
    public class_2168 method_5671() {
        return new class_2168(createCommandSourceStack());
    }

    /** The abilities. */
    public class_1656 method_31549() {
        return new class_1656(getAbilities());
    }

    /** Adds an effect. */
    public boolean method_6092(class_1293 effect) {
        return addEffect(effect);
    }

    /** Removes an effect. */
    public boolean method_6016(MobEffect effect) {
        return removeEffect(effect);
    }

    /** Sends the abilities to the client. */
    public void method_7355() {
        onUpdateAbilities();
    }

    @Override
    public class_1799 method_5998(class_1268 hand) {
        return held;
    }

    /** X, Y and Z of the position. */
    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }
}
