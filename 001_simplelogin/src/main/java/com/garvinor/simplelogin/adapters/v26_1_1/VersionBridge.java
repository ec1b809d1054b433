/*
 * Gathers the game-API calls the adapter uses: building components from legacy-coded text, sending
 * messages to players or command sources, checking moderator permission, reading a player's
 * connection through the mixin accessor, and freezing or blinding a player before login. Callers
 * use only these static methods.
 */
package com.garvinor.simplelogin.adapters.v26_1_1;

import com.garvinor.simplelogin.mixins.v26_1_1.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Version-specific API calls for Minecraft 26.1.1. */
public final class VersionBridge {
    private VersionBridge() {}

    public static MutableComponent literal(String value) { return Component.literal(value); }
    public static Component text(String value) { return LegacyText.parse(value); }
    public static void send(ServerPlayer player, String message) { player.sendSystemMessage(text(message)); }
    /**
     * Passing false keeps the feedback from also being broadcast to other operators.
     */
    public static void send(CommandSourceStack source, String message) { source.sendSuccess(() -> text(message), false); }

    /**
     * A source counts as op when it holds moderator-level command permission.
     */
    public static boolean op(CommandSourceStack source) { return source.permissions().hasPermission(Permissions.COMMANDS_MODERATOR); }
    public static boolean permission(CommandSourceStack source, String node) { return LoaderEntrypoint.permission(source, node); }
    /**
     * Casts the player's connection handler to the accessor to reach the underlying connection,
     * and reads its remote address. connected uses the same path to check whether it is still
     * open.
     */
    public static SocketAddress address(ServerPlayer player) { return ((ConnectionAccessor) player.connection).simplelogin$connection().getRemoteAddress(); }
    public static boolean connected(ServerPlayer player) { return ((ConnectionAccessor) player.connection).simplelogin$connection().isConnected(); }

    /**
     * While active, walking and flying speed are zero. Otherwise they go back to 0.1 and 0.05, the
     * game's defaults.
     */
    public static void restrict(ServerPlayer player, boolean active, boolean blindness) {
        // Freeze movement through the player's abilities and optionally blind them.
        player.getAbilities().setWalkingSpeed(active ? 0.0F : 0.1F);
        player.getAbilities().setFlyingSpeed(active ? 0.0F : 0.05F);
        // Blindness lasts Integer.MAX_VALUE ticks at amplifier 1, with no ambient flag and no
        // particles. It is removed whenever active and blindness are not both true, so active with
        // blindness false also clears it.
        if (active && blindness) {
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        } else {
            player.removeEffect(MobEffects.BLINDNESS);
        }
        // Sends the changed abilities to the client so the speed change takes effect there.
        player.onUpdateAbilities();
    }
}
