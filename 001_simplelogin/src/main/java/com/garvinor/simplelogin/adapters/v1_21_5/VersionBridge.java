/*
 * Stateless helpers hold the calls tied to this server API: building and sending chat text,
 * permission checks, reading a player's network address and connection state, and freezing
 * movement. Text goes through LegacyText, so section-sign codes become styles.
 */
package com.garvinor.simplelogin.adapters.v1_21_5;

import com.garvinor.simplelogin.mixins.v1_21_5.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge {
    private VersionBridge() {
    }

    public static MutableComponent literal(String s) {
        return Component.literal(s);
    }

    public static Component text(String s) {
        return LegacyText.parse(s);
    }

    public static void send(ServerPlayer p, String s) {
        p.sendSystemMessage(text(s));
    }

    public static void send(CommandSourceStack s, String m) {
        s.sendSuccess(() -> text(m), false);
    }

    /**
     * "op" here means command permission level 1 or higher.
     */
    public static boolean op(CommandSourceStack s) {
        return s.hasPermission(1);
    }

    public static boolean permission(CommandSourceStack s, String p) {
        return LoaderEntrypoint.permission(s, p);
    }

    public static SocketAddress address(ServerPlayer p) {
        // Casts the player's connection listener to ConnectionAccessor to reach the underlying
        // network connection.
        return ((ConnectionAccessor) p.connection).simplelogin$connection().getRemoteAddress();
    }

    public static boolean connected(ServerPlayer p) {
        return ((ConnectionAccessor) p.connection).simplelogin$connection().isConnected();
    }

    /**
     * Speeds drop to zero while restricted and are otherwise set to 0.1 walking and 0.05 flying.
     * Blindness is added only when both flags are set, lasting Integer.MAX_VALUE ticks at
     * amplifier 1, not ambient and not visible. Otherwise blindness is removed, whatever its
     * source.
     */
    public static void restrict(ServerPlayer p, boolean on, boolean effect) {
        p.getAbilities().setWalkingSpeed(on ? 0f : .1f);
        p.getAbilities().setFlyingSpeed(on ? 0f : .05f);
        if (on && effect)
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        else p.removeEffect(MobEffects.BLINDNESS);
        // Sends the changed abilities to the client.
        p.onUpdateAbilities();
    }
}
