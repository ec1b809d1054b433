/*
 * Collects the version-dependent game calls: building text through LegacyText, sending it,
 * permission checks, connection access through a mixin accessor, and movement restriction.
 */
package com.garvinor.simplelogin.adapters.v1_20_3;

import com.garvinor.simplelogin.mixins.v1_20_3.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge {
    private VersionBridge(){}
    public static MutableComponent literal(String value) { return Component.literal(value); }
    public static Component text(String value) { return LegacyText.parse(value); }
    public static void send(ServerPlayer p, String message) { p.sendSystemMessage(text(message)); }
    /**
     * Passing false keeps the reply from being broadcast to other operators.
     */
    public static void send(CommandSourceStack s, String message) { s.sendSuccess(() -> text(message), false); }
    /**
     * Operator here means permission level 1 or higher.
     */
    public static boolean op(CommandSourceStack s) { return s.hasPermission(1); }
    public static boolean permission(CommandSourceStack s, String permission) { return LoaderEntrypoint.permission(s, permission); }
    /**
     * The cast exposes the underlying connection for its remote address; connected reads the open
     * state of the same object.
     */
    public static SocketAddress address(ServerPlayer p) { return ((ConnectionAccessor) p.connection).simplelogin$connection().getRemoteAddress(); }
    public static boolean connected(ServerPlayer p) { return ((ConnectionAccessor) p.connection).simplelogin$connection().isConnected(); }
    // Freezes movement while restricted and restores the default speeds afterwards.
    public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) {
        p.getAbilities().setWalkingSpeed(restricted ? 0F : 0.1F); p.getAbilities().setFlyingSpeed(restricted ? 0F : 0.05F);
        // The effect lasts Integer.MAX_VALUE ticks at amplifier 1, is not ambient and shows no
        // particles; in every other case blindness is removed.
        if (restricted && blindness) p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        else p.removeEffect(MobEffects.BLINDNESS); p.onUpdateAbilities();
    }
}
