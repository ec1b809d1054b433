/*
 * Collects the version-specific calls that FmlLogin needs behind static methods: building and
 * sending § formatted text, op and permission checks, reading a player's socket address and
 * connection state through the ConnectionAccessor interface, and stopping movement with optional
 * blindness.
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
    private VersionBridge() {
    }

    public static MutableComponent literal(String value) {
        return Component.m_237113_(value);
    }

    public static Component text(String value) {
        return LegacyText.parse(value);
    }

    public static void send(ServerPlayer p, String message) {
        p.m_213846_(text(message));
    }

    public static void send(CommandSourceStack s, String message) {
        // The supplier defers building the component until the source actually uses it.
        s.m_288197_(() -> text(message), false);
    }

    public static boolean op(CommandSourceStack s) {
        return s.m_6761_(1);
    }

    public static boolean permission(CommandSourceStack s, String permission) {
        // Delegates to LoaderEntrypoint.permission, which lets op sources through and otherwise
        // grants only simplelogin.changepass through the Forge permission API.
        return LoaderEntrypoint.permission(s, permission);
    }

    public static SocketAddress address(ServerPlayer p) {
        // The ConnectionAccessor cast reaches the connection object behind the player's f_8906_
        // field.
        return ((ConnectionAccessor) p.f_8906_).simplelogin$connection().m_129523_();
    }

    public static boolean connected(ServerPlayer p) {
        return ((ConnectionAccessor) p.f_8906_).simplelogin$connection().m_129536_();
    }

    public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) {
        // Zero walk and fly speed while restricted; otherwise restore the defaults
        p.m_150110_().m_35948_(restricted ? 0.0F : 0.1F);
        p.m_150110_().m_35943_(restricted ? 0.0F : 0.05F);
        if (restricted && blindness) {
            // A duration of Integer.MAX_VALUE keeps blindness on until restrict is called again
            // with restricted or blindness false, which removes it in the else branch.
            p.m_7292_(new MobEffectInstance(
                    MobEffects.f_19610_,
                    Integer.MAX_VALUE,
                    1,
                    false,
                    false
            ));
        } else {
            p.m_21195_(MobEffects.f_19610_);
        }
        p.m_6885_();
    }
}
