/*
 * Gathers the Minecraft calls the adapter needs in one place: legacy-text components, messages to
 * players and command sources, permission checks through LoaderEntrypoint, and remote address and
 * connection state read through the ConnectionAccessor interface on the player's connection.
 */
package com.garvinor.simplelogin.adapters.v1_21_3;

import com.garvinor.simplelogin.mixins.v1_21_3.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class VersionBridge { private VersionBridge() {}
    public static MutableComponent literal(String value) { return Component.literal(value); }
    public static Component text(String value) { return LegacyText.parse(value); }
    public static void send(ServerPlayer p, String message) { p.sendSystemMessage(text(message)); }
    /**
     * The false flag keeps the feedback from being broadcast to other operators.
     */
    public static void send(CommandSourceStack s, String message) { s.sendSuccess(() -> text(message), false); }
    /**
     * Level 1 counts as operator, matching FmlPlayer.isOp.
     */
    public static boolean op(CommandSourceStack s) { return s.hasPermission(1); }
    public static boolean permission(CommandSourceStack s, String permission) { return LoaderEntrypoint.permission(s, permission); }
    /**
     * Casts the player's connection listener to ConnectionAccessor to reach the underlying network
     * connection.
     */
    public static SocketAddress address(ServerPlayer p) { return ((ConnectionAccessor) p.connection).simplelogin$connection().getRemoteAddress(); }
    public static boolean connected(ServerPlayer p) { return ((ConnectionAccessor) p.connection).simplelogin$connection().isConnected(); }
    // Freezes movement (and optionally blinds) while restricted; restores default speeds otherwise.
    public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) { p.getAbilities().setWalkingSpeed(restricted ? 0 : 0.1f); p.getAbilities().setFlyingSpeed(restricted ? 0 : 0.05f); if (restricted && blindness) p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false)); else p.removeEffect(MobEffects.BLINDNESS); p.onUpdateAbilities(); }
}
