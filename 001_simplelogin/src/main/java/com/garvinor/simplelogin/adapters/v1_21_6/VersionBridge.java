/*
 * Collects the Minecraft calls the adapter depends on behind static methods: building text,
 * sending messages, checking permissions, reading the connection and restricting movement.
 * FmlLogin and LegacyText go through these methods instead of calling the game API directly.
 */
package com.garvinor.simplelogin.adapters.v1_21_6;

import com.garvinor.simplelogin.mixins.v1_21_6.ConnectionAccessor;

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

   public static MutableComponent literal(String value) {
      return Component.literal(value);
   }

   public static Component text(String value) {
      return LegacyText.parse(value);
   }

   public static void send(ServerPlayer p, String message) {
      p.sendSystemMessage(text(message));
   }

   public static void send(CommandSourceStack s, String message) {
      // The text is built lazily by the supplier, and the false flag keeps the reply from being
      // broadcast to other operators.
      s.sendSuccess(() -> text(message), false);
   }

   public static boolean op(CommandSourceStack s) {
      // Permission level 1 already counts as op here.
      return s.hasPermission(1);
   }

   public static boolean permission(CommandSourceStack s, String permission) {
      return LoaderEntrypoint.permission(s, permission);
   }

   public static SocketAddress address(ServerPlayer p) {
      // Reaches the underlying Connection through a mixin accessor cast onto the player's packet
      // listener.
      return ((ConnectionAccessor)p.connection).simplelogin$connection().getRemoteAddress();
   }

   public static boolean connected(ServerPlayer p) {
      return ((ConnectionAccessor)p.connection).simplelogin$connection().isConnected();
   }

   public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) {
      // A speed of zero stops walking and flying; lifting the restriction writes 0.1 and 0.05
      // back, replacing any other speed the player had.
      p.getAbilities().setWalkingSpeed(restricted ? 0.0F : 0.1F);
      p.getAbilities().setFlyingSpeed(restricted ? 0.0F : 0.05F);
      if (restricted && blindness) {
         // Lasts Integer.MAX_VALUE ticks at amplifier 1, neither ambient nor visible.
         p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
      } else {
         // Runs whenever blindness is not requested, so it also removes blindness that came from
         // other sources.
         p.removeEffect(MobEffects.BLINDNESS);
      }

      // Sends the changed abilities to the client so the new speeds take effect.
      p.onUpdateAbilities();
   }
}
