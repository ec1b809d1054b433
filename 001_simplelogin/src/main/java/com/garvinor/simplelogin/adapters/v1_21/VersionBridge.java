/*
 * Static helpers that route text, permissions, connection details and movement limits through
 * Minecraft calls for the adapter and its player wrapper.
 */
package com.garvinor.simplelogin.adapters.v1_21;

import com.garvinor.simplelogin.mixins.v1_21.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Isolates the Minecraft APIs that differ between versions. */
public final class VersionBridge {
    private VersionBridge() {}

    public static MutableComponent literal(String value) {
        return Component.literal(value);
    }

    public static Component text(String value) {
        return LegacyText.parse(value);
    }

    public static void send(ServerPlayer p, String message) {
        p.sendSystemMessage(text(message));
    }

    public static void send(CommandSourceStack s, String message) {
        // The false flag keeps this reply from being broadcast to other operators.
        s.sendSuccess(() -> text(message), false);
    }

    public static boolean op(CommandSourceStack s) {
        return s.hasPermission(1);
    }

    public static boolean permission(CommandSourceStack s, String permission) {
        return LoaderEntrypoint.permission(s, permission);
    }

    public static SocketAddress address(ServerPlayer p) {
        // Reaches the underlying network connection by casting to ConnectionAccessor.
        return ((ConnectionAccessor) p.connection).simplelogin$connection().getRemoteAddress();
    }

    public static boolean connected(ServerPlayer p) {
        return ((ConnectionAccessor) p.connection).simplelogin$connection().isConnected();
    }

    public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) {
        // Zero speeds stop movement; 0.1 and 0.05 restore the default walking and flying speeds.
        p.getAbilities().setWalkingSpeed(restricted ? 0 : 0.1f);
        p.getAbilities().setFlyingSpeed(restricted ? 0 : 0.05f);
        // Blindness lasts Integer.MAX_VALUE ticks at amplifier 1, with the ambient and visible
        // flags off. Any other combination of flags removes it.
        if(restricted && blindness) p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        else p.removeEffect(MobEffects.BLINDNESS);
        // Sends the changed abilities to the client so the new speeds take effect.
        p.onUpdateAbilities();
    }
}
