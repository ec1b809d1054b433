/*
 * Collects the Minecraft calls FmlLogin and LegacyText need into static helpers. Outgoing messages
 * pass through LegacyText so '§' codes become styles, and "op" means permission level 1. Socket
 * state is read by casting the player's connection listener to ConnectionAccessor.
 */
package com.garvinor.simplelogin.adapters.v1_21_4;

import com.garvinor.simplelogin.mixins.v1_21_4.ConnectionAccessor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge {
    private VersionBridge() {}
    public static net.minecraft.network.chat.MutableComponent literal(String value) { return net.minecraft.network.chat.Component.literal(value); }
    public static net.minecraft.network.chat.Component text(String value) { return LegacyText.parse(value); }
    public static void send(ServerPlayer p, String message) { p.sendSystemMessage(text(message)); }
    public static void send(CommandSourceStack s, String message) { s.sendSuccess(() -> text(message), false); }
    public static boolean op(CommandSourceStack s) { return s.hasPermission(1); }
    public static boolean permission(CommandSourceStack s, String permission) { return LoaderEntrypoint.permission(s, permission); }
    /**
     * The cast throws ClassCastException if the listener does not implement ConnectionAccessor.
     */
    public static java.net.SocketAddress address(ServerPlayer p) { return ((ConnectionAccessor) p.connection).simplelogin$connection().getRemoteAddress(); }
    public static boolean connected(ServerPlayer p) { return ((ConnectionAccessor) p.connection).simplelogin$connection().isConnected(); }
    public static void restrict(ServerPlayer p, boolean restricted, boolean blindness) {
        // Unrestricting restores the vanilla speeds, 0.1 walking and 0.05 flying.
        p.getAbilities().setWalkingSpeed(restricted ? 0.0F : 0.1F);
        p.getAbilities().setFlyingSpeed(restricted ? 0.0F : 0.05F);
        // Blindness lasts Integer.MAX_VALUE ticks with no ambient flag or particles; in every
        // other case any blindness effect is removed.
        if (restricted && blindness) p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        else p.removeEffect(MobEffects.BLINDNESS);
        // Pushes the changed abilities to the client so the speed change takes effect there.
        p.onUpdateAbilities();
    }
}
