/*
 * Gathers the Minecraft calls the adapter relies on for text, messaging, permission levels,
 * connection address and state, and movement restriction. Connection details come from casting a
 * player's connection to the ConnectionAccessor mixin.
 */
package com.garvinor.simplelogin.adapters.v1_21_10;

import com.garvinor.simplelogin.mixins.v1_21_10.ConnectionAccessor;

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
   * The false argument keeps the feedback from being broadcast to other operators.
   */
  public static void send(CommandSourceStack source, String message) { source.sendSuccess(() -> text(message), false); }
  public static boolean op(CommandSourceStack source) { return source.hasPermission(1); }
  public static boolean permission(CommandSourceStack source, String permission) { return LoaderEntrypoint.permission(source, permission); }
  public static SocketAddress address(ServerPlayer player) { return ((ConnectionAccessor) player.connection).simplelogin$connection().getRemoteAddress(); }
  public static boolean connected(ServerPlayer player) { return ((ConnectionAccessor) player.connection).simplelogin$connection().isConnected(); }
  public static void restrict(ServerPlayer player, boolean restricted, boolean blindness) {
    // When lifted, walking and flying speeds are set to 0.1 and 0.05, the game's standard values.
    player.getAbilities().setWalkingSpeed(restricted ? 0f : 0.1f);
    player.getAbilities().setFlyingSpeed(restricted ? 0f : 0.05f);
    // The effect lasts Integer.MAX_VALUE ticks at amplifier 1 with particles and icon hidden; any
    // other case removes blindness.
    if (restricted && blindness) player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
    else player.removeEffect(MobEffects.BLINDNESS);
    // Sends the changed abilities to the client so the new speeds take effect there.
    player.onUpdateAbilities();
  }

}
