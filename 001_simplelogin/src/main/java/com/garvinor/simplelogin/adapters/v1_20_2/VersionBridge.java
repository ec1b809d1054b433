/*
 * Collects the game API calls the adapter uses: building text, sending messages, checking
 * permission levels, reading the raw connection and limiting movement. Messages go through
 * LegacyText, so § codes in configured strings become styles. Permission checks go to
 * LoaderEntrypoint.
 */
package com.garvinor.simplelogin.adapters.v1_20_2;

import com.garvinor.simplelogin.mixins.v1_20_2.ConnectionAccessor;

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
     * Reaches the raw Connection through the accessor; FmlPlayer.ip takes the host of an
     * InetSocketAddress, or the text of any other address.
     */
    public static SocketAddress address(ServerPlayer p) { return ((ConnectionAccessor) p.connection).simplelogin$connection().getRemoteAddress(); }
    /**
     * Reads the open state from the same raw connection that address uses.
     */
    public static boolean connected(ServerPlayer p) { return ((ConnectionAccessor) p.connection).simplelogin$connection().isConnected(); }
    /**
     * Restriction sets walking and flying speed to zero, and lifting it restores 0.1 and 0.05.
     * Blindness is added only when both flags are set, lasting Integer.MAX_VALUE ticks at
     * amplifier 1, not ambient and without particles; every other case removes it.
     * onUpdateAbilities sends the new speeds to the client.
     */
    public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) { p.getAbilities().setWalkingSpeed(restricted ? 0F : .1F); p.getAbilities().setFlyingSpeed(restricted ? 0F : .05F); if (restricted && blindness) p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false)); else p.removeEffect(MobEffects.BLINDNESS); p.onUpdateAbilities(); }
}
