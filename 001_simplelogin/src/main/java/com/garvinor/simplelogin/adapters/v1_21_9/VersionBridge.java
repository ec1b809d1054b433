/*
 * Gathers the game API calls the adapter uses: building text from § codes, sending messages,
 * checking permission levels, reading a player's network connection and restricting movement. The
 * raw connection is reached by casting the player's connection to ConnectionAccessor.
 */
package com.garvinor.simplelogin.adapters.v1_21_9;

import com.garvinor.simplelogin.mixins.v1_21_9.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge {
    private VersionBridge() {}
    public static MutableComponent literal(String value) { return Component.literal(value); }
    public static Component text(String value) { return LegacyText.parse(value); }
    public static void send(ServerPlayer player, String message) { player.sendSystemMessage(text(message)); }
    /**
     * The false argument keeps the message from being broadcast to other operators.
     */
    public static void send(CommandSourceStack source, String message) { source.sendSuccess(() -> text(message), false); }
    public static boolean op(CommandSourceStack source) { return source.hasPermission(1); }
    public static boolean permission(CommandSourceStack source, String permission) { return LoaderEntrypoint.permission(source, permission); }
    public static SocketAddress address(ServerPlayer player) { return ((ConnectionAccessor) player.connection).simplelogin$connection().getRemoteAddress(); }
    public static boolean connected(ServerPlayer player) { return ((ConnectionAccessor) player.connection).simplelogin$connection().isConnected(); }
    /**
     * Restriction sets both speeds to zero; lifting it writes back 0.1 walking and 0.05 flying.
     */
    public static void restrict(ServerPlayer player, boolean restricted, boolean blindness) {
        player.getAbilities().setWalkingSpeed(restricted ? 0.0F : 0.1F);
        player.getAbilities().setFlyingSpeed(restricted ? 0.0F : 0.05F);
        // Blindness lasts Integer.MAX_VALUE ticks at amplifier 1 and shows no particles or icon
        // ambience.
        if (restricted && blindness) player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        else player.removeEffect(MobEffects.BLINDNESS);
        // Pushes the changed abilities to the client so that the new speeds take effect.
        player.onUpdateAbilities();
    }
}
