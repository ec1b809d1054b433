/*
 * Gathers game calls behind static helpers: text building, messaging, op and permission checks,
 * connection details and movement restriction. All outgoing text passes through LegacyText, so §
 * codes become styles. Op means passing the level check at 1, and permission checks go to
 * LoaderEntrypoint.
 */
package com.garvinor.simplelogin.adapters.v1_18_1;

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

    public static MutableComponent literal(String value) { return new TextComponent(value); }

    public static Component text(String value) { return LegacyText.parse(value); }

    public static void send(ServerPlayer p, String message) {
        // The player's own UUID is passed as the sender id.
        p.m_6352_(text(message), p.m_142081_());
    }

    public static void send(CommandSourceStack s, String message) {
        s.m_81354_(text(message), false);
    }

    public static boolean op(CommandSourceStack s) { return s.m_6761_(1); }

    public static boolean permission(CommandSourceStack s, String permission) {
        return LoaderEntrypoint.permission(s, permission);
    }

    public static SocketAddress address(ServerPlayer p) { return p.f_8906_.f_9742_.m_129523_(); }

    public static boolean connected(ServerPlayer p) { return p.f_8906_.f_9742_.m_129536_(); }

    public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) {
        // Restricting sets both values to 0. Lifting writes the fixed 0.1 and 0.05, not whatever
        // values were there before.
        p.m_150110_().m_35948_(restricted ? 0F : 0.1F);
        p.m_150110_().m_35943_(restricted ? 0F : 0.05F);
        // The effect lasts Integer.MAX_VALUE ticks and is added only when both flags are true. Any
        // other call removes it, even if something else applied it.
        if (restricted && blindness) p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, Integer.MAX_VALUE, 1, false, false));
        else p.m_21195_(MobEffects.f_19610_);
        p.m_6885_();
    }
}
