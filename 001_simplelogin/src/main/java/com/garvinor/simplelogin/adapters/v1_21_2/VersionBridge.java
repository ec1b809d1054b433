/*
 * Gathers the Minecraft calls the adapter makes. Text passes through LegacyText so section-sign
 * codes render, and op means permission level 1. Connection address and state are read by casting
 * the connection to the ConnectionAccessor mixin interface.
 */
package com.garvinor.simplelogin.adapters.v1_21_2;

import com.garvinor.simplelogin.mixins.v1_21_2.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Version-specific Minecraft API calls used by this adapter. */
public final class VersionBridge {
    private VersionBridge() {
    }

    public static MutableComponent literal(String value) {
        return Component.literal(value);
    }

    public static Component text(String value) {
        return LegacyText.parse(value);
    }

    public static void send(ServerPlayer p, String m) {
        p.sendSystemMessage(text(m));
    }

    public static void send(CommandSourceStack s, String m) {
        // false keeps the reply out of the broadcast to other operators.
        s.sendSuccess(() -> text(m), false);
    }

    public static boolean op(CommandSourceStack s) {
        return s.hasPermission(1);
    }

    /**
     * Grants at OP level 1; otherwise the change-password node is checked
     * through NeoForge's permission API.
     */
    public static boolean permission(CommandSourceStack s, String permission) {
        return LoaderEntrypoint.permission(s, permission);
    }

    public static SocketAddress address(ServerPlayer p) {
        // FmlPlayer.ip takes the host of an InetSocketAddress, or the text of any other address.
        return ((ConnectionAccessor) p.connection).simplelogin$connection().getRemoteAddress();
    }

    public static boolean connected(ServerPlayer p) {
        return ((ConnectionAccessor) p.connection).simplelogin$connection().isConnected();
    }

    public static void restrict(ServerPlayer p, boolean on, boolean blind) {
        // Restricting sets walking and flying speed to zero; lifting it restores 0.1 and 0.05.
        p.getAbilities().setWalkingSpeed(on ? 0 : .1f);
        p.getAbilities().setFlyingSpeed(on ? 0 : .05f);
        if (on && blind) {
            // Blindness lasts Integer.MAX_VALUE ticks at amplifier 1, without ambient or visible
            // particles.
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        } else {
            // Also runs when restricted without blindness, so any earlier blindness is removed.
            p.removeEffect(MobEffects.BLINDNESS);
        }
        // Sends the changed abilities to the client so the speed change takes effect there.
        p.onUpdateAbilities();
    }
}
