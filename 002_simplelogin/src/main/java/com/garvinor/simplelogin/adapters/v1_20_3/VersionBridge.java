/*
 * Gathers the server calls the adapters use into static helpers. All outgoing text goes through
 * LegacyText, so § codes arrive as styled components. The address and connection state are read
 * through the ConnectionAccessor mixin on the player's handler.
 */
package com.garvinor.simplelogin.adapters.v1_20_3;

import com.garvinor.simplelogin.mixins.v1_20_3.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge {
    private VersionBridge() { }

    public static MutableComponent literal(String value) { return Component.m_237113_(value); }
    public static Component text(String value) { return LegacyText.parse(value); }
    public static void send(ServerPlayer p, String message) { p.m_213846_(text(message)); }
    public static void send(CommandSourceStack s, String message) { s.m_288197_(() -> text(message), false); }
    /**
     * A source counts as operator when m_6761_(1) holds; the permission node default and
     * `LoaderEntrypoint.permission` both rely on this.
     */
    public static boolean op(CommandSourceStack s) { return s.m_6761_(1); }
    public static boolean permission(CommandSourceStack s, String permission) { return LoaderEntrypoint.permission(s, permission); }
    public static SocketAddress address(ServerPlayer p) { return ((ConnectionAccessor)p.f_8906_).simplelogin$connection().m_129523_(); }
    public static boolean connected(ServerPlayer p) { return ((ConnectionAccessor)p.f_8906_).simplelogin$connection().m_129536_(); }

    /**
     * Restricting sets both ability values to zero, and lifting it sets the fixed values 0.1f and
     * 0.05f. The effect is added with Integer.MAX_VALUE duration only when both flags are true;
     * any other call removes MobEffects.f_19610_, whatever added it.
     */
    public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) {
        p.m_150110_().m_35948_(restricted ? 0.0f : 0.1f);
        p.m_150110_().m_35943_(restricted ? 0.0f : 0.05f);
        if (restricted && blindness) p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, Integer.MAX_VALUE, 1, false, false));
        else p.m_21195_(MobEffects.f_19610_);
        p.m_6885_();
    }
}
