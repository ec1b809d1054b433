/*
 * Gathers the version-specific calls the adapter uses: text building, sending messages, op and
 * permission checks, the connection's address and state, and the restriction applied to a player.
 */
package com.garvinor.simplelogin.adapters.v1_19_3;

import com.garvinor.simplelogin.mixins.v1_19_3.ConnectionAccessor;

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
    public static Component text(String message) { return LegacyText.parse(message); }
    public static void send(ServerPlayer player, String message) { player.m_213846_(text(message)); }
    public static void send(CommandSourceStack source, String message) { source.m_81354_(text(message), false); }
    public static boolean op(CommandSourceStack source) { return source.m_6761_(1); }
    public static boolean permission(CommandSourceStack source, String node) { return LoaderEntrypoint.permission(source, node); }
    /**
     * Both connection calls cast the listener to ConnectionAccessor, so a listener not
     * implementing it throws ClassCastException.
     */
    public static SocketAddress address(ServerPlayer player) { return ((ConnectionAccessor) player.f_8906_).simplelogin$connection().m_129523_(); }
    public static boolean connected(ServerPlayer player) { return ((ConnectionAccessor) player.f_8906_).simplelogin$connection().m_129536_(); }
    /**
     * activate sets both values on m_150110_() to 0, and otherwise they are set to 0.1 and 0.05.
     * The f_19610_ effect is added for Integer.MAX_VALUE ticks only when activate and blindness
     * are both true, and is removed in every other case.
     */
    public static void restrict(ServerPlayer player, boolean activate, boolean blindness) { player.m_150110_().m_35948_(activate ? 0F : 0.1F); player.m_150110_().m_35943_(activate ? 0F : 0.05F); if (activate && blindness) player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, Integer.MAX_VALUE, 1, false, false)); else player.m_21195_(MobEffects.f_19610_); player.m_6885_(); }
}
