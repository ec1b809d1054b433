/*
 * Gathers the Minecraft and mixin-accessor calls this adapter needs behind static helpers. Text
 * goes through LegacyText, op status is command permission level 1, and the remote address and
 * connection state come from the connection exposed by ConnectionAccessor.
 */
package com.garvinor.simplelogin.adapters.v1_20_5;

import com.garvinor.simplelogin.mixins.v1_20_5.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Small bridge for the Minecraft-version-specific calls used by this adapter. */
public final class VersionBridge {
    private VersionBridge() {}

    public static MutableComponent literal(String value) {
        return Component.literal(value);
    }

    public static Component text(String value) {
        return LegacyText.parse(value);
    }

    public static void send(ServerPlayer p, String message) { p.sendSystemMessage(text(message)); }
    public static void send(CommandSourceStack s, String message) { s.sendSuccess(() -> text(message), false); }
    /**
     * Any permission level of 1 or above counts as op.
     */
    public static boolean op(CommandSourceStack s) { return s.hasPermission(1); }
    public static boolean permission(CommandSourceStack s, String node) { return LoaderEntrypoint.permission(s, node); }

    public static SocketAddress address(ServerPlayer p) {
        return ((ConnectionAccessor) p.connection).simplelogin$connection().getRemoteAddress();
    }

    public static boolean connected(ServerPlayer p) {
        return ((ConnectionAccessor) p.connection).simplelogin$connection().isConnected();
    }

    /**
     * Speed 0 freezes walking and flying while restricted, and 0.1 and 0.05 are written back on
     * release. Blindness lasts Integer.MAX_VALUE ticks at amplifier 1, not ambient and without
     * visible particles, and is removed whenever restriction or blindness is off.
     * onUpdateAbilities sends the changed speeds to the client.
     */
    public static void restrict(ServerPlayer p, boolean enabled, boolean blind) {
        p.getAbilities().setWalkingSpeed(enabled ? 0F : 0.1F);
        p.getAbilities().setFlyingSpeed(enabled ? 0F : 0.05F);
        if (enabled && blind) p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        else p.removeEffect(MobEffects.BLINDNESS);
        p.onUpdateAbilities();
    }
}
