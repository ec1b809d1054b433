/*
 * Gathers the Minecraft calls the adapter needs into plain static methods for FmlLogin, LegacyText
 * and LoaderEntrypoint. These cover text creation, message sending, operator and permission
 * checks, connection address and state, and the restrict toggle. Both send methods pass messages
 * through LegacyText, so § codes in the strings become styles.
 */
package com.garvinor.simplelogin.adapters.v1_18;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Confines Mojang API names to one translation unit for the Forge 1.18 adapter.
 */
public final class VersionBridge {
    private VersionBridge() {}

    public static MutableComponent literal(String value) {
        return new TextComponent(value);
    }

    public static Component text(String value) {
        return LegacyText.parse(value);
    }

    public static void send(ServerPlayer player, String message) {
        player.m_6352_(text(message), player.m_142081_());
    }

    public static void send(CommandSourceStack source, String message) {
        source.m_81354_(text(message), false);
    }

    public static boolean op(CommandSourceStack source) {
        // The answer is whatever source.m_6761_(1) returns; LoaderEntrypoint.permission treats a
        // true result as granting everything.
        return source.m_6761_(1);
    }

    public static boolean permission(CommandSourceStack source, String permission) {
        // Delegates so the Forge permission node is checked in one place.
        return LoaderEntrypoint.permission(source, permission);
    }

    public static SocketAddress address(ServerPlayer player) {
        return player.f_8906_.f_9742_.m_129523_();
    }

    public static boolean connected(ServerPlayer player) {
        return player.f_8906_.f_9742_.m_129536_();
    }

    public static void restrict(ServerPlayer player, boolean restricted, boolean blindness) {
        // Both values drop to 0 while restricted and are set back to 0.1 and 0.05 when lifted,
        // overwriting whatever the player had before.
        player.m_150110_().m_35948_(restricted ? 0.0f : 0.1f);
        player.m_150110_().m_35943_(restricted ? 0.0f : 0.05f);
        // The effect is added with duration Integer.MAX_VALUE only when both flags are set. In
        // every other case, including lifting the restriction, it is removed.
        if (restricted && blindness) player.m_7292_(new MobEffectInstance(
                MobEffects.f_19610_, Integer.MAX_VALUE, 1, false, false));
        else player.m_21195_(MobEffects.f_19610_);
        player.m_6885_();
    }
}
