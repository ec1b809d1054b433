/*
 * Gathers the direct calls into Fabric and Minecraft types that FabricLogin and its player wrapper
 * use: registering command, chat and item events, building text through LegacyText, sending
 * messages, checking op and permission, reading connection details, and applying the movement and
 * effect changes of restrict.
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
        // The registries and environment arguments are ignored; only the dispatcher is handed to
        // the callback, each time the event fires.
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) -> callback.accept(dispatcher));
    }

    public static void registerItemRestriction() {
        // Chat is allowed exactly when blockedChat is false; a blocked player's item use returns
        // class_1271.method_22431 around the held stack instead of method_22430.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register(
                (message, sender, params) -> !FabricLogin.blockedChat(sender));
        UseItemCallback.EVENT.register((p, w, h) -> FabricLogin.blocked(p) ? class_1271.method_22431(p.method_5998(h)) : class_1271.method_22430(p.method_5998(h)));
    }

    public static class_5250 literal(String value) {
        return class_2561.method_43470(value);
    }

    public static class_2561 text(String value) {
        return LegacyText.parse(value);
    }

    public static void send(class_3222 p, String message) {
        p.method_43496(text(message));
    }

    public static void send(class_2168 s, String message) {
        s.method_9226(text(message), false);
    }

    public static boolean op(class_2168 s) {
        return s.method_9259(1);
    }

    public static boolean permission(class_2168 s, String permission) {
        // The result of op(s) is the fallback, used when no permission provider decides.
        return Permissions.check(s, permission, op(s));
    }

    public static SocketAddress address(class_3222 p) {
        return p.field_13987.field_14127.method_10755();
    }

    public static boolean connected(class_3222 p) {
        return p.field_13987.field_14127.method_10758();
    }

    public static void restrict(class_3222 p, boolean restricted, boolean blindness) {
        // Restricting sets both values to 0; lifting the restriction sets them to 0.1F and 0.05F.
        p.method_31549().method_7250(restricted ? 0 : 0.1F);
        p.method_31549().method_7248(restricted ? 0 : 0.05F);
        // The class_1294.field_5919 effect is added with Integer.MAX_VALUE duration only when both
        // flags are true; any other call removes it, and method_7355 runs afterwards in every
        // case.
        if (restricted && blindness)
            p.method_6092(new class_1293(class_1294.field_5919, Integer.MAX_VALUE, 1, false, false));
        else p.method_6016(class_1294.field_5919);
        p.method_7355();
    }
}
