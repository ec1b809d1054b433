/*
 * Connects the SimpleLogin core to a Forge server through the Platform interface: lifecycle, tick,
 * join, quit and respawn calls come in from outside and are passed to the core, while the static
 * gate methods let other code ask whether a player is still locked out. The players map holds one
 * FmlPlayer per UUID, wrapping the current ServerPlayer handle. start must run before any player
 * call, since those use core without a null check. Work from command and chat hooks is deferred
 * with server.execute, and each deferred task first checks that the stored wrapper still holds the
 * same handle and is online.
 */
package com.garvinor.simplelogin.adapters.v1_19_4;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.garvinor.simplelogin.ModrinthUpdateChecker;
import com.garvinor.simplelogin.Platform;
import com.garvinor.simplelogin.Player;
import com.garvinor.simplelogin.Sender;
import com.garvinor.simplelogin.SimpleLogin;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class FmlLogin implements Platform {
    /**
     * Set by the constructor, so the static gates see the most recently created adapter.
     */
    public static volatile FmlLogin instance;

    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    public static boolean restrictedConnection(ServerPlayer player) {
        // Only players that join has put in the map count; anyone else gets false here even if not
        // authenticated.
        return instance != null && instance.players.containsKey(player.m_20148_()) && blocked(player);
    }
    public static boolean blocked(Entity entity) {
        if (!(entity instanceof ServerPlayer)) return false;
        FmlLogin mod = instance;
        // Non-players are never blocked, but a player is blocked whenever there is no adapter or
        // no running core, so failure keeps players locked.
        return mod == null || mod.core == null || !mod.core.authenticated(entity.m_20148_());
    }
    public static boolean blockedChat(ServerPlayer player) {
        // With no core the config can't be read, so chat is denied; otherwise the setting defaults
        // to true when missing.
        boolean denied = blocked(player) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        // The warning is sent later on the server thread, and only if the same handle is still
        // online.
        if (denied && mod != null && mod.core != null) mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.m_20148_());
            if (current != null && current.handle == player && current.isOnline()) current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
        });
        return denied;
    }

    public FmlLogin() {
        instance = this;
    }

    public void start(MinecraftServer minecraftServer, Path config, String loader) {
        this.server = minecraftServer;
        try {
            this.core = new SimpleLogin(config.resolve("SimpleLogin"), this);
        } catch (Exception e) {
            // Startup stops the server here instead of running without a login core.
            throw new IllegalStateException("SimpleLogin failed closed during startup", e);
        }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", minecraftServer.m_7630_(), loader).check();
    }

    public void stop() {
        if (core != null) {
            try {
                core.close();
            } catch (Exception e) {
                throw new IllegalStateException("SimpleLogin database shutdown failed", e);
            } finally {
                core = null;
                players.clear();
            }
        }
    }

    public void tick() {
        if (core != null) core.tick();
    }

    public void join(ServerPlayer handle) {
        FmlPlayer player = new FmlPlayer(handle);
        // A second join for the same UUID replaces the earlier wrapper.
        players.put(handle.m_20148_(), player);
        core.join(player);
    }

    public void quit(ServerPlayer handle) {
        FmlPlayer current = players.get(handle.m_20148_());
        // The identity check keeps a logout for an older handle from removing the wrapper that a
        // respawn put in its place.
        if (current != null && current.handle == handle) {
            core.quit(handle.m_20148_());
            players.remove(handle.m_20148_());
        }
    }

    public void respawn(ServerPlayer handle) {
        // A respawn brings a new ServerPlayer, so the wrapper is replaced and the core rebinds to
        // it.
        FmlPlayer next = new FmlPlayer(handle);
        players.put(handle.m_20148_(), next);
        core.rebind(next);
    }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each command accepts either no arguments or one greedy argument string.
        for (String command : SimpleLogin.COMMANDS) dispatcher.register(Commands.m_82127_(command)
                .executes(ctx -> execute(ctx.getSource(), command, ""))
                .then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
                        .executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
    }

    private int execute(CommandSourceStack source, String command, String args) {
        // Players are looked up in the map, so an untracked player gets null and the command is
        // ignored; other sources get an anonymous Sender backed by the source itself.
        Sender sender = source.m_81373_() instanceof ServerPlayer ? players.get(source.m_81373_().m_20148_()) : new Sender() {
            public void sendMessage(String message) { VersionBridge.send(source, message); }
            public boolean isOp() { return VersionBridge.op(source); }
            public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
        };
        // Arguments are split on single spaces, so "a  b" yields "a", "", "b".
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        // Always reports success to the dispatcher, whether or not the core ran the command.
        return 1;
    }

    // Intercepts only SimpleLogin's own commands; any other input is left alone.
    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        // Only the first word is lowercased, so "LOGIN pw" matches the command "login".
        String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    // Returns true when the command must be rejected; rejects everything while SimpleLogin is not running.
    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        // A leading slash is stripped so the core sees the bare command text.
        if (raw.startsWith("/")) raw = raw.substring(1);
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        // Allowed commands go through untouched; anything else is rejected and handed on so the
        // player gets the must-login message.
        if (mod.core.allowCommand(player.m_20148_(), raw)) return false;
        interceptCommand(player, raw);
        return true;
    }
    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        // The -1 limit keeps trailing empty parts: "login pw " gives "login", "pw", "".
        String[] parts = raw.split(" ", -1);
        String name = parts[0].toLowerCase(Locale.ROOT);
        boolean owned = SimpleLogin.COMMANDS.contains(name);
        // Foreign commands the core allows pass through; SimpleLogin's own commands are always
        // taken over and run here.
        if (!owned && mod.core.allowCommand(player.m_20148_(), raw)) return false;
        mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.m_20148_());
            if (current == null || current.handle != player || !current.isOnline()) return;
            // Permission is checked again on the server thread, since login state may have changed
            // since the hook ran.
            if (!mod.core.allowCommand(player.m_20148_(), raw)) current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            else if (owned) mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
        });
        return true;
    }

    @Override public Player findPlayer(UUID id) { return players.get(id); }
    /**
     * Returns an exact case-insensitive match at once; otherwise the shortest name that starts
     * with the query. With "Steve" and "Stevenson", "ste" gives Steve; on equal lengths the first
     * one seen in iteration is kept.
     */
    @Override
    public Player findPlayer(String name) {
        FmlPlayer best = null;
        for (FmlPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
                    && (best == null || player.getName().length() < best.getName().length())) best = player;
        }
        return best;
    }

    /**
     * Wraps one ServerPlayer handle; being an inner class, it reaches the adapter's server for the
     * online check.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;

        FmlPlayer(ServerPlayer handle) {
            this.handle = handle;
        }

        @Override public UUID getUniqueId() { return handle.m_20148_(); }
        @Override public String getName() { return handle.m_7755_().getString(); }
        @Override public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * True only while the server's m_11259_ lookup for this UUID returns this same handle and
         * its connection reports connected, so old wrappers turn offline after a respawn.
         */
        @Override public boolean isOnline() { return server.m_6846_().m_11259_(getUniqueId()) == handle && VersionBridge.connected(handle); }
        @Override public void sendMessage(String message) { VersionBridge.send(handle, message); }
        @Override public void kickPlayer(String message) { handle.f_8906_.m_9942_(VersionBridge.text(message)); }
        @Override public boolean isOp() { return VersionBridge.op(handle.m_20203_()); }
        @Override public boolean hasPermission(String permission) { return VersionBridge.permission(handle.m_20203_(), permission); }
        @Override public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
