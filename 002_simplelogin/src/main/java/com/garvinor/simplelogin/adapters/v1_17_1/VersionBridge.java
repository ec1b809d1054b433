/*
 * Gathers the game calls this adapter needs behind plain static helpers: building text, sending
 * messages, operator and permission checks, connection data, and the restrictions applied to a
 * player before login.
 */
package com.garvinor.simplelogin.adapters.v1_17_1;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge {
  private VersionBridge() {}

  public static MutableComponent literal(String value) {
    return new TextComponent(value);
  }

  /**
   * All outgoing text passes through LegacyText, so section-sign codes in configured messages
   * become styling.
   */
  public static Component text(String value) {
    return LegacyText.parse(value);
  }

  public static void send(ServerPlayer p, String message) {
    p.m_6352_(text(message), p.m_142081_());
  }

  public static void send(CommandSourceStack s, String message) {
    s.m_81354_(text(message), false);
  }

  public static boolean op(CommandSourceStack s) {
    return s.m_6761_(1);
  }

  public static boolean permission(CommandSourceStack s, String permission) {
    return LoaderEntrypoint.permission(s, permission);
  }

  public static SocketAddress address(ServerPlayer p) {
    return p.f_8906_.f_9742_.m_129523_();
  }

  public static boolean connected(ServerPlayer p) {
    return p.f_8906_.f_9742_.m_129536_();
  }

  /**
   * Restricting sets both ability values to zero, and unrestricting sets them to .1 and .05. The
   * f_19610_ effect is added only when both flags are true, lasting Integer.MAX_VALUE ticks at
   * amplifier 1; in every other case, including a restriction without blindness, the effect is
   * removed.
   */
  public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) {
    p.m_150110_().m_35948_(restricted ? 0F : .1F);
    p.m_150110_().m_35943_(restricted ? 0F : .05F);
    if (restricted && blindness) p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, Integer.MAX_VALUE, 1, false, false));
    else p.m_21195_(MobEffects.f_19610_);
    p.m_6885_();
  }
}
