/*
 * Connects the SimpleLogin core to a Forge server through the Platform interface. Each
 * ServerPlayer is wrapped in an FmlPlayer and kept in a map keyed by UUID. join, quit and respawn
 * keep that map in step with the core, and tick and commands are passed on to the core. Static
 * checks read the volatile instance and block any player the core has not authenticated, and every
 * player when no core exists. Messages from those checks run later on the server thread and reach
 * only a wrapper that still holds the same handle and is online. start must come before join, quit
 * and respawn, which use core without a null check.
 */
package com.garvinor.simplelogin.adapters.v1_20_4;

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
     * Assigned by the constructor. While it is null, blocked and the command checks block, but
     * restrictedConnection lets the player through.
     */
    public static volatile FmlLogin instance;
    /**
     * Holds one wrapper per UUID. join and respawn replace the entry, and quit removes it only
     * when the handle matches.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    public static boolean restrictedConnection(ServerPlayer player) {
        // True only for a tracked player who is also blocked, so a player not yet added by join is
        // never restricted here.
        return instance != null && instance.players.containsKey(player.m_20148_()) && blocked(player);
    }

    /**
     * Non-players are never blocked. A player is blocked whenever there is no instance or core
     * (before start or after stop), or the core does not report the UUID as authenticated.
     */
    public static boolean blocked(Entity entity) {
        if (!(entity instanceof ServerPlayer)) return false;
        FmlLogin mod = instance;
        return mod == null || mod.core == null || !mod.core.authenticated(entity.m_20148_());
    }

    /**
     * Chat is denied for a blocked player unless the config sets block-chat-before-login to false
     * (the default is true); with no core it is denied and no message is sent. The warning is
     * queued on the server thread and skipped if the map entry no longer wraps this handle or the
     * player is offline.
     */
    public static boolean blockedChat(ServerPlayer player) {
        boolean denied = blocked(player) && (instance == null || instance.core == null
            || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        if (denied && mod != null && mod.core != null) mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.m_20148_());
            if (current != null && current.handle == player && current.isOnline()) current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
        });
        return denied;
    }

    public FmlLogin() { instance = this; }

    /**
     * Any failure while building the core is rethrown, so server start fails instead of running
     * with core null.
     */
    public void start(MinecraftServer minecraftServer, Path config, String loader) {
        server = minecraftServer;
        try { core = new SimpleLogin(config.resolve("SimpleLogin"), this); }
        catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", minecraftServer.m_129786_(), loader).check();
    }

    /**
     * The finally block drops the core and every wrapper even when close throws, so afterwards
     * blocked treats every player as unauthenticated.
     */
    public void stop() { if (core != null) try { core.close(); } catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); } finally { core = null; players.clear(); } }
    public void tick() { if (core != null) core.tick(); }

    /**
     * The wrapper is stored before core.join runs and replaces any earlier wrapper for this UUID.
     */
    public void join(ServerPlayer handle) {
        FmlPlayer player = new FmlPlayer(handle);
        players.put(handle.m_20148_(), player);
        core.join(player);
    }

    /**
     * Acts only when the stored wrapper holds this exact handle, so a quit for a handle that has
     * since been replaced is ignored.
     */
    public void quit(ServerPlayer handle) {
        FmlPlayer current = players.get(handle.m_20148_());
        if (current != null && current.handle == handle) { core.quit(handle.m_20148_()); players.remove(handle.m_20148_()); }
    }

    /**
     * The new wrapper replaces the old one and is rebound in the core, so later identity checks
     * (current.handle == player) match the new handle.
     */
    public void respawn(ServerPlayer handle) {
        FmlPlayer next = new FmlPlayer(handle);
        players.put(handle.m_20148_(), next);
        core.rebind(next);
    }


    /**
     * Each name is registered in two forms: bare, which gives empty args, and with a greedy string
     * argument that takes the rest of the line.
     */
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String command : SimpleLogin.COMMANDS)
            dispatcher.register(Commands.m_82127_(command)
                .executes(ctx -> execute(ctx.getSource(), command, ""))
                .then(Commands.m_82129_("arguments", StringArgumentType.greedyString()).executes(ctx -> execute(
                    ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
    }

    /**
     * A player source uses its tracked wrapper, so for an untracked player the sender is null and
     * the command is dropped. Other sources get a Sender backed by the source. Args are split on
     * single spaces, so "a  b" gives a, an empty string, then b. The result is always 1.
     */
    private int execute(CommandSourceStack source, String command, String args) {
        Sender sender = source.m_81373_() instanceof ServerPlayer ? players.get(source.m_81373_().m_20148_()) : new Sender() {
            @Override public void sendMessage(String message) { VersionBridge.send(source, message); }
            @Override public boolean isOp() { return VersionBridge.op(source); }
            @Override public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
        };
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    /**
     * Only labels in SimpleLogin.COMMANDS are handled, compared in lower case; for example "LOGIN
     * secret" gives the label login and goes on to interceptCommand.
     */
    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    /**
     * Returns true to reject. One leading slash is stripped, and with no core every command is
     * rejected. A command the core allows passes; any other goes through interceptCommand, which
     * queues the must-login message or runs an owned command.
     */
    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        if (raw.startsWith("/")) raw = raw.substring(1);
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        if (mod.core.allowCommand(player.m_20148_(), raw)) return false;
        interceptCommand(player, raw);
        return true;
    }

    /**
     * Returns true when the command is consumed here. Commands in SimpleLogin.COMMANDS are always
     * consumed; others are consumed only when the core disallows them. A split limit of -1 keeps
     * empty parts, so "login a b" gives name login with args a and b, while "login " gives one
     * empty arg.
     */
    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        String[] parts = raw.split(" ", -1);
        String name = parts[0].toLowerCase(Locale.ROOT);
        boolean owned = SimpleLogin.COMMANDS.contains(name);
        if (!owned && mod.core.allowCommand(player.m_20148_(), raw)) return false;
        // Runs on the server thread and checks allowCommand again there. A disallowed command
        // sends the must_login message; an allowed owned command runs with the player's current
        // wrapper.
        mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.m_20148_());
            if (current == null || current.handle != player || !current.isOnline()) return;
            if (!mod.core.allowCommand(player.m_20148_(), raw)) current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            else if (owned) mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
        });
        return true;
    }

    @Override public Player findPlayer(UUID id) { return players.get(id); }
    /**
     * An exact case-insensitive match returns at once. Otherwise the shortest name starting with
     * the text wins: ste with Steve and Stephanie gives Steve. Among equal lengths the first in
     * map order is kept, and an empty name matches every player.
     */
    @Override public Player findPlayer(String name) {
        FmlPlayer best = null;
        for (FmlPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (best == null || player.getName().length() < best.getName().length()))
                best = player;
        }
        return best;
    }

    /**
     * Wraps one ServerPlayer. The adapter compares wrappers by this handle with ==, so each
     * respawn creates a new wrapper.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;
        FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        public UUID getUniqueId() { return handle.m_20148_(); }
        public String getName() { return handle.m_7755_().getString(); }
        /**
         * An InetSocketAddress gives its host address text; any other address gives its toString.
         */
        public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Both conditions must hold: the lookup by UUID must return this very handle rather than a
         * newer one, and the connection must be open.
         */
        public boolean isOnline() { return server.m_6846_().m_11259_(getUniqueId()) == handle && VersionBridge.connected(handle); }
        public void sendMessage(String message) { VersionBridge.send(handle, message); }
        public void kickPlayer(String message) { handle.f_8906_.m_294716_(VersionBridge.text(message)); }
        public boolean isOp() { return VersionBridge.op(handle.m_20203_()); }
        public boolean hasPermission(String permission) { return VersionBridge.permission(handle.m_20203_(), permission); }
        public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
