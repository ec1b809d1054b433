/*
 * Gathers the calls tied to this game version: building text, sending messages, operator checks,
 * connection details and movement restriction. FmlLogin and LegacyText go through this one place.
 * Messages are parsed by LegacyText so § codes come out styled. Connection data is read from the
 * network connection exposed through the ConnectionAccessor mixin.
 */
package com.garvinor.simplelogin.adapters.v1_21_11;

import com.garvinor.simplelogin.mixins.v1_21_11.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Version-specific Minecraft calls used by this adapter. */
public final class VersionBridge {
 private VersionBridge() {}
 public static MutableComponent literal(String value) { return Component.literal(value); }
 public static Component text(String value) { return LegacyText.parse(value); }

 public static void send(ServerPlayer p, String m) { p.sendSystemMessage(text(m)); }
 /**
  * Passing false keeps the feedback from being broadcast to other operators.
  */
 public static void send(CommandSourceStack s, String m) { s.sendSuccess(() -> text(m), false); }
 /**
  * A source counts as operator when it holds the moderator command permission.
  */
 public static boolean op(CommandSourceStack s) { return s.permissions().hasPermission(Permissions.COMMANDS_MODERATOR); }
 /** Delegates to the loader's permission check. */
 public static boolean permission(CommandSourceStack s, String permission) { return LoaderEntrypoint.permission(s, permission); }
 public static SocketAddress address(ServerPlayer p) { return ((ConnectionAccessor) p.connection).simplelogin$connection().getRemoteAddress(); }
 public static boolean connected(ServerPlayer p) { return ((ConnectionAccessor) p.connection).simplelogin$connection().isConnected(); }

 /**
  * Restricting zeroes walking and flying speed, and lifting it restores 0.1 and 0.05. Blindness is
  * added with the longest duration, amplifier 1 and hidden particles, and is removed in every
  * other case. onUpdateAbilities then sends the new speeds to the client.
  */
 public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) { p.getAbilities().setWalkingSpeed(restricted ? 0F : 0.1F); p.getAbilities().setFlyingSpeed(restricted ? 0F : 0.05F); if (restricted && blindness) p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false)); else p.removeEffect(MobEffects.BLINDNESS); p.onUpdateAbilities(); }
}
