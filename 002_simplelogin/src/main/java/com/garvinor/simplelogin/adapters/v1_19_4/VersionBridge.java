/*
 * Collects the game calls the adapter depends on, so FmlLogin and LegacyText reach text building,
 * message sending, permission checks, connection details and player restriction through one set of
 * static methods. Connection details come from casting the player's f_8906_ field to
 * ConnectionAccessor.
 */
package com.garvinor.simplelogin.adapters.v1_19_4;

import com.garvinor.simplelogin.mixins.v1_19_4.ConnectionAccessor;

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
    public static void send(ServerPlayer player, String message) { player.m_213846_(text(message)); }
    public static void send(CommandSourceStack source, String message) { source.m_81354_(text(message), false); }
    public static boolean op(CommandSourceStack source) { return source.m_6761_(1); }
    /**
     * Passes to LoaderEntrypoint, where operators get every permission name and other players only
     * the changepass node.
     */
    public static boolean permission(CommandSourceStack source, String permission) { return LoaderEntrypoint.permission(source, permission); }
    /**
     * FmlPlayer.ip() takes the host of an InetSocketAddress, or the text of any other address.
     */
    public static SocketAddress address(ServerPlayer player) { return ((ConnectionAccessor) player.f_8906_).simplelogin$connection().m_129523_(); }
    /**
     * FmlPlayer.isOnline combines this with the server's player lookup.
     */
    public static boolean connected(ServerPlayer player) { return ((ConnectionAccessor) player.f_8906_).simplelogin$connection().m_129536_(); }
    public static void restrict(ServerPlayer player, boolean restricted, boolean blindness) {
        // Restriction sets both values to zero; lifting it sets them to 0.1 and 0.05.
        player.m_150110_().m_35948_(restricted ? 0f : 0.1f);
        player.m_150110_().m_35943_(restricted ? 0f : 0.05f);
        // The effect lasts Integer.MAX_VALUE ticks, so it stays until a later call without
        // restriction or blindness removes it.
        if (restricted && blindness) player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, Integer.MAX_VALUE, 1, false, false));
        else player.m_21195_(MobEffects.f_19610_);
        player.m_6885_();
    }
}
