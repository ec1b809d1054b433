/*
 * Static helpers that hook into Fabric command, chat and item-use events, build and send text,
 * check permissions, read a player's network connection and toggle movement restriction. The
 * private constructor keeps the class from being instantiated.
 */
package com.garvinor.simplelogin.fabric;

import com.mojang.brigadier.CommandDispatcher;
import com.garvinor.simplelogin.fabric.mixin.ConnectionAccessor;

import java.net.SocketAddress;
import java.util.function.Consumer;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.class_12099;
import net.minecraft.class_1269;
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
        // The registries and environment arguments are dropped, so the callback sees only the
        // dispatcher each time the event fires.
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> callback.accept(dispatcher));
    }

    public static void registerItemRestriction() {
        // Returning false cancels the message, so chat passes only when FabricLogin.blockedChat
        // reports the sender as unblocked.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> !FabricLogin.blockedChat(sender));
        // Blocked players get one result constant and everyone else the other.
        UseItemCallback.EVENT.register((player, world, hand) -> FabricLogin.blocked(player) ? class_1269.field_5814 : class_1269.field_5811);
    }

    public static class_5250 literal(String value) {
        return class_2561.method_43470(value);
    }

    public static class_2561 text(String value) {
        // Both send overloads route messages through LegacyText.parse here.
        return LegacyText.parse(value);
    }

    public static void send(class_3222 player, String message) {
        player.method_64398(text(message));
    }

    public static void send(class_2168 source, String message) {
        // The text is built lazily by the supplier.
        source.method_9226(() -> text(message), false);
    }

    public static boolean op(class_2168 source) {
        return source.method_75037().hasPermission(class_12099.field_63209);
    }

    public static boolean permission(class_2168 source, String permission) {
        // The op check is the default, which Permissions.check uses when no permission provider
        // decides the node.
        return Permissions.check(source, permission, op(source));
    }

    public static SocketAddress address(class_3222 player) {
        // The ConnectionAccessor mixin exposes the connection held by the player's field_13987
        // object.
        return ((ConnectionAccessor) player.field_13987).simplelogin$connection().method_10755();
    }

    public static boolean connected(class_3222 player) {
        return ((ConnectionAccessor) player.field_13987).simplelogin$connection().method_10758();
    }

    // Freezes flying and walking speed while restricted, optionally adding blindness
    public static void restrict(class_3222 player, boolean restricted, boolean blindness) {
        // Unrestricting always writes fixed values (0.1 and 0.05), so any earlier custom speed is
        // replaced.
        player.method_31549().method_7250(restricted ? 0F : 0.1F);
        player.method_31549().method_7248(restricted ? 0F : 0.05F);
        if (restricted && blindness) {
            // A duration of Integer.MAX_VALUE keeps the effect for as long as the restriction
            // lasts.
            player.method_6092(new class_1293(class_1294.field_5919, Integer.MAX_VALUE, 1, false, false));
        } else {
            // Blindness is removed whenever restriction or blindness is off.
            player.method_6016(class_1294.field_5919);
        }
        player.method_7355();
    }
}
