/*
 * Gathers the game-version-specific calls the adapter uses: building text with legacy codes,
 * sending messages, operator and permission checks, reading the raw network connection through a
 * mixin accessor, and freezing a player.
 */
package com.garvinor.simplelogin.adapters.v26_2;

import com.garvinor.simplelogin.mixins.v26_2.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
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

    /**
     * The false flag keeps the reply from being broadcast to other operators.
     */
    public static void send(CommandSourceStack s, String message) {
        s.sendSuccess(() -> {
            return text(message);
        }, false);
    }

    /**
     * Operator means holding the moderator command permission level.
     */
    public static boolean op(CommandSourceStack s) {
        return s.permissions().hasPermission(Permissions.COMMANDS_MODERATOR);
    }

    public static boolean permission(CommandSourceStack s, String permission) {
        return LoaderEntrypoint.permission(s, permission);
    }

    /**
     * Requires the player's connection to implement ConnectionAccessor.
     */
    public static SocketAddress address(ServerPlayer p) {
        return ((ConnectionAccessor)p.connection).simplelogin$connection().getRemoteAddress();
    }

    public static boolean connected(ServerPlayer p) {
        return ((ConnectionAccessor)p.connection).simplelogin$connection().isConnected();
    }

    /**
     * Zero speeds stop walking and flying; lifting the restriction restores the usual defaults of
     * 0.1 and 0.05. Blindness lasts Integer.MAX_VALUE ticks at amplifier 1 with no particles, and
     * is removed whenever restricted and blindness are not both set. onUpdateAbilities sends the
     * new abilities to the client.
     */
    public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) {
        p.getAbilities().setWalkingSpeed(restricted ? 0.0F : 0.1F);
        p.getAbilities().setFlyingSpeed(restricted ? 0.0F : 0.05F);
        if (restricted && blindness) {
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        } else {
            p.removeEffect(MobEffects.BLINDNESS);
        }

        p.onUpdateAbilities();
    }
}
