/*
 * Gathers the server calls the adapter needs into static helpers: building and sending text,
 * operator and permission checks, connection address and state, and restricting a player. Every
 * outgoing message passes through LegacyText, so § codes become styles.
 */
package com.garvinor.simplelogin.adapters.v1_19_1;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge {
    private VersionBridge() {}
    public static MutableComponent literal(String value) { return Component.m_237113_(value); }
    public static Component text(String value) { return LegacyText.parse(value); }
    public static void send(ServerPlayer p, String message) { p.m_213846_(text(message)); }
    public static void send(CommandSourceStack s, String message) { s.m_81354_(text(message), false); }
    public static boolean op(CommandSourceStack s) { return s.m_6761_(1); }
    /**
     * Delegates to LoaderEntrypoint, where the change-password node is resolved.
     */
    public static boolean permission(CommandSourceStack s, String permission) { return LoaderEntrypoint.permission(s, permission); }
    public static SocketAddress address(ServerPlayer p) { return p.f_8906_.f_9742_.m_129523_(); }
    public static boolean connected(ServerPlayer p) { return p.f_8906_.f_9742_.m_129536_(); }
    public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) {
        // Restricted sets both values to zero; unrestricted sets them back to 0.1 and 0.05.
        p.m_150110_().m_35948_(restricted ? 0 : .1f); p.m_150110_().m_35943_(restricted ? 0 : .05f);
        // With blindness the f_19610_ effect is applied with a duration of Integer.MAX_VALUE; in
        // every other case, including unrestricted, it is removed.
        if (restricted && blindness) p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, Integer.MAX_VALUE, 1, false, false)); else p.m_21195_(MobEffects.f_19610_);
        p.m_6885_();
    }
}
