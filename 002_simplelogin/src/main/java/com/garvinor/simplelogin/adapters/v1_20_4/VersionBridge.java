/*
 * Collects the Minecraft calls the adapters need: building and sending formatted text, op and
 * permission checks, reading a player's connection, and applying login restrictions.
 */
package com.garvinor.simplelogin.adapters.v1_20_4;

import com.garvinor.simplelogin.mixins.v1_20_4.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Version-specific Minecraft calls. */
public final class VersionBridge {
    private VersionBridge() {}

    public static MutableComponent literal(String value) { return Component.m_237113_(value); }
    public static Component text(String value) { return LegacyText.parse(value); }
    public static void send(ServerPlayer player, String message) { player.m_213846_(text(message)); }
    public static void send(CommandSourceStack source, String message) { source.m_288197_(() -> text(message), false); }
    /**
     * Level 1 is the op threshold here, and through LoaderEntrypoint it also sets the
     * change-password default.
     */
    public static boolean op(CommandSourceStack source) { return source.m_6761_(1); }
    public static boolean permission(CommandSourceStack source, String permission) {
        return LoaderEntrypoint.permission(source, permission);
    }

    /**
     * The address is read from the underlying connection through a mixin accessor. FmlPlayer.ip
     * takes the host of an InetSocketAddress, or the text of any other address.
     */
    public static SocketAddress address(ServerPlayer player) {
        return ((ConnectionAccessor) player.f_8906_).simplelogin$connection().m_129523_();
    }

    public static boolean connected(ServerPlayer player) {
        // Reads the open state from the same connection the mixin accessor exposes;
        // FmlPlayer.isOnline requires this to be true.
        return ((ConnectionAccessor) player.f_8906_).simplelogin$connection().m_129536_();
    }

    public static void restrict(ServerPlayer player, boolean restricted, boolean blindness) {
        // A restricted player gets 0 for both ability values; an unrestricted one gets 0.1 and
        // 0.05.
        player.m_150110_().m_35948_(restricted ? 0F : 0.1F);
        player.m_150110_().m_35943_(restricted ? 0F : 0.05F);
        // The effect is applied for Integer.MAX_VALUE ticks at amplifier 1 only when both flags
        // are set. It is removed in every other case, including restricted without blindness.
        if (restricted && blindness) player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, Integer.MAX_VALUE, 1, false, false));
        else player.m_21195_(MobEffects.f_19610_);
        player.m_6885_();
    }
}
