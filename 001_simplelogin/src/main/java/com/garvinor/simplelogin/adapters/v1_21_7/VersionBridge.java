/*
 * Collects the game calls this adapter needs as static helpers: building text from legacy codes,
 * sending messages, checking permission level, reading the connection's address and state, and
 * freezing or freeing a player's movement.
 */
package com.garvinor.simplelogin.adapters.v1_21_7;

import com.garvinor.simplelogin.mixins.v1_21_7.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge {
  private VersionBridge() {}
  public static MutableComponent literal(String value) {
    return net.minecraft.network.chat.Component.literal(value);
  }
  public static Component text(String value) { return LegacyText.parse(value); }
  public static void send(ServerPlayer player, String message) { player.sendSystemMessage(text(message)); }
  public static void send(CommandSourceStack source, String message) { source.sendSuccess(() -> text(message), false); }
  public static boolean op(CommandSourceStack source) { return source.hasPermission(1); }
  public static boolean permission(CommandSourceStack source, String permission) { return LoaderEntrypoint.permission(source, permission); }
  /**
   * Reads the underlying Connection through the ConnectionAccessor cast on the player's packet
   * listener.
   */
  public static SocketAddress address(ServerPlayer player) { return ((ConnectionAccessor) player.connection).simplelogin$connection().getRemoteAddress(); }
  public static boolean connected(ServerPlayer player) { return ((ConnectionAccessor) player.connection).simplelogin$connection().isConnected(); }
  public static void restrict(ServerPlayer player, boolean restricted, boolean blindness) {
    // 0.1 and 0.05 are the game's default walking and flying speeds; restricting sets both to 0.
    player.getAbilities().setWalkingSpeed(restricted ? 0F : 0.1F);
    player.getAbilities().setFlyingSpeed(restricted ? 0F : 0.05F);
    // Blindness lasts Integer.MAX_VALUE ticks at amplifier 1 with particles hidden; in every other
    // case any blindness is removed, including blindness from other sources.
    if (restricted && blindness) player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
    else player.removeEffect(MobEffects.BLINDNESS);
    // Sends the changed abilities to the client.
    player.onUpdateAbilities();
  }
}
