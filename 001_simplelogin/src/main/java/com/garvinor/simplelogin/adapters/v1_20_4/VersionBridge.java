/*
 * Gathers the calls the adapter needs: building and sending § coded chat text, op and permission
 * checks, and reading remote address and connection state through a mixin accessor. It also
 * handles freezing and unfreezing a player.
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

public final class VersionBridge {
    private VersionBridge() {}
    public static MutableComponent literal(String s) { return Component.literal(s); }
    public static Component text(String s) { return LegacyText.parse(s); }
    public static void send(ServerPlayer p, String s) { p.sendSystemMessage(text(s)); }
    /**
     * Passing false keeps the reply to the source without broadcasting it to operators.
     */
    public static void send(CommandSourceStack s, String m) { s.sendSuccess(() -> text(m), false); }
    public static boolean op(CommandSourceStack s) { return s.hasPermission(1); }
    public static boolean permission(CommandSourceStack s, String p) { return LoaderEntrypoint.permission(s, p); }
    /**
     * The cast to the mixin accessor reaches the underlying network connection of the player's
     * packet listener.
     */
    public static SocketAddress address(ServerPlayer p) { return ((ConnectionAccessor)p.connection).simplelogin$connection().getRemoteAddress(); }
    public static boolean connected(ServerPlayer p) { return ((ConnectionAccessor)p.connection).simplelogin$connection().isConnected(); }
    /**
     * on sets walk and fly speed to 0, otherwise 0.1 and 0.05. Blindness is added, endless and
     * with particles and icon hidden, only when both flags are set; in every other case it is
     * removed. onUpdateAbilities then pushes the new speeds to the client.
     */
    public static void restrict(ServerPlayer p, boolean on, boolean blindness) {
        p.getAbilities().setWalkingSpeed(on ? 0f : .1f);
        p.getAbilities().setFlyingSpeed(on ? 0f : .05f);
        if (on && blindness) p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        else p.removeEffect(MobEffects.BLINDNESS);
        p.onUpdateAbilities();
    }
}
