/*
 * Collects the game calls the adapter needs into static helpers: chat components with legacy
 * formatting codes, message delivery, moderator and permission checks, connection address and
 * state, and movement restriction.
 */
package com.garvinor.simplelogin.adapters.v26_3;

import com.garvinor.simplelogin.mixins.v26_3.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge {
    private VersionBridge() {}

    public static MutableComponent literal(String text) {
        return Component.literal(text);
    }

    /**
     * Goes through LegacyText so section-sign codes become styles; literal keeps the text
     * unstyled.
     */
    public static Component text(String text) {
        return LegacyText.parse(text);
    }

    public static void send(ServerPlayer player, String text) {
        player.sendSystemMessage(text(text));
    }

    public static void send(CommandSourceStack source, String text) {
        // Passing false keeps this feedback from being broadcast to other operators.
        source.sendSuccess(() -> text(text), false);
    }

    /**
     * Checks moderator-level command permission, the level that also grants every node in
     * permission.
     */
    public static boolean op(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR);
    }

    public static boolean permission(CommandSourceStack source, String node) {
        return LoaderEntrypoint.permission(source,node);
    }

    public static SocketAddress address(ServerPlayer player) {
        // Reads the underlying network Connection from the packet listener through
        // ConnectionAccessor.
        return ((ConnectionAccessor) player.connection).simplelogin$connection().getRemoteAddress();
    }

    public static boolean connected(ServerPlayer player) {
        return ((ConnectionAccessor) player.connection).simplelogin$connection().isConnected();
    }

    public static void restrict(ServerPlayer player, boolean frozen, boolean blindness) {
        // Freezing sets both speeds to zero; unfreezing writes the default 0.1 walk and 0.05 fly
        // speeds, replacing any other value.
        player.getAbilities().setWalkingSpeed(frozen ? 0.0F : 0.1F);
        player.getAbilities().setFlyingSpeed(frozen ? 0.0F : 0.05F);
        if (frozen && blindness) {
            // A duration of Integer.MAX_VALUE ticks keeps the effect running indefinitely;
            // amplifier 1, with ambient and particles both off.
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        } else {
            // Any other case removes blindness, including blindness from any other source.
            player.removeEffect(MobEffects.BLINDNESS);
        }
        // Sends the changed abilities to the client so the new speeds take effect there.
        player.onUpdateAbilities();
    }
}
