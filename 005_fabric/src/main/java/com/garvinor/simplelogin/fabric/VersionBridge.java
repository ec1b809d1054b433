/*
 * Connects the login logic to Fabric events and to game objects for commands, chat, item use,
 * messaging, permission checks, connection lookups and movement restriction. registerCommands and
 * registerItemRestriction each add listeners to Fabric events once per call. The send overloads
 * route every message through text(), so chat output goes through LegacyText.parse rather than
 * literal(). restrict changes several player values together and then calls method_7355 after all
 * of them.
 */
package com.garvinor.simplelogin.fabric;

import com.mojang.brigadier.CommandDispatcher;

import java.net.SocketAddress;
import java.util.function.Consumer;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.class_1271;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

public final class VersionBridge {
    private VersionBridge() {
    }

    public static void registerCommands(Consumer<CommandDispatcher<class_2168>> callback) {
        // The v2 callback also supplies registries and an environment, but only the dispatcher is
        // passed on.
        CommandRegistrationCallback.EVENT
                .register((dispatcher, registries, environment) -> callback.accept(dispatcher));
    }

    public static void registerItemRestriction() {
        // Returning false stops the chat message, so any sender for which FabricLogin.blockedChat
        // holds is silenced.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
                !FabricLogin.blockedChat(sender));
        // Both branches wrap the stack in the used hand; which factory is called depends only on
        // FabricLogin.blocked.
        UseItemCallback.EVENT.register((player, world, hand) -> FabricLogin.blocked(player)
                ? class_1271.method_22431(player.method_5998(hand))
                : class_1271.method_22430(player.method_5998(hand)));
    }

    public static class_5250 literal(String value) {
        return class_2561.method_43470(value);
    }

    public static class_2561 text(String value) {
        return LegacyText.parse(value);
    }

    public static void send(class_3222 player, String message) {
        player.method_43496(text(message));
    }

    public static void send(class_2168 source, String message) {
        source.method_9226(text(message), false);
    }

    public static boolean op(class_2168 source) {
        return source.method_9259(1);
    }

    public static boolean permission(class_2168 source, String permission) {
        // If no permission provider defines the node, the fallback is the level-1 result from
        // op(source).
        return Permissions.check(source, permission, op(source));
    }

    public static SocketAddress address(class_3222 player) {
        return player.field_13987.field_14127.method_10755();
    }

    public static boolean connected(class_3222 player) {
        return player.field_13987.field_14127.method_10758();
    }

    public static void restrict(class_3222 player, boolean restricted, boolean blindness) {
        // A restricted player gets 0 for both values; otherwise they are set to 0.1F and 0.05F,
        // not to values read back from earlier.
        player.method_31549().method_7250(restricted ? 0F : 0.1F);
        player.method_31549().method_7248(restricted ? 0F : 0.05F);
        // The effect uses duration Integer.MAX_VALUE and amplifier 1. The else branch also runs
        // when the player is restricted but blindness is false, so any existing
        // class_1294.field_5919 effect is removed in that case too.
        if (restricted && blindness) {
            player.method_6092(new class_1293(class_1294.field_5919, Integer.MAX_VALUE, 1, false, false));
        } else {
            player.method_6016(class_1294.field_5919);
        }
        player.method_7355();
    }
}
