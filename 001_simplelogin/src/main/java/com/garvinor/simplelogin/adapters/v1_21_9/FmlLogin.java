/*
 * Connects the SimpleLogin core to a NeoForge server. It keeps one wrapper per player UUID, around
 * that player's current ServerPlayer, and feeds join, quit, respawn and tick events to the core.
 * It also registers the core's commands with Brigadier. Static hooks read the shared instance to
 * decide whether an entity, a chat message or a command is blocked, and they treat players as
 * blocked when no instance or core exists. Replies and command runs are queued with
 * server.execute, and each first checks that the wrapper still holds the same online handle. start
 * must run before join, respawn or commands reach the core.
 */
package com.garvinor.simplelogin.adapters.v1_21_9;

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
     * Volatile so that hooks called from any thread see the newest instance; several hooks copy it
     * into a local so that one call uses a single instance.
     */
    public static volatile FmlLogin instance;
    /**
     * Holds only the newest wrapper per UUID: respawn replaces it, and quit removes it only when
     * the leaving handle is the stored one.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    /**
     * Only players already in the map can be restricted here, so a player who has not yet gone
     * through join returns false even if unauthenticated.
     */
    public static boolean restrictedConnection(ServerPlayer player) { return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player); }
    /**
     * Non-player entities are never blocked; a player is blocked before start, after stop, or
     * while the core does not report the UUID as authenticated.
     */
    public static boolean blocked(Entity entity) { if (!(entity instanceof ServerPlayer)) return false; FmlLogin mod = instance; return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID()); }
    public static boolean blockedChat(ServerPlayer player) {
        // Chat is denied when the player is blocked and block-chat-before-login is on, which it is
        // by default; with no core the option cannot be read, so denial falls back to blocked,
        // which is then true.
        boolean denied = blocked(player) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true)); FmlLogin mod = instance;
        // The refusal is sent later on the server thread, and only if the map still holds this
        // exact handle and it is online, so a player who left or respawned in between gets
        // nothing.
        if (!denied || mod == null || mod.core == null) return denied; mod.server.execute(() -> { FmlPlayer current = mod.players.get(player.getUUID());
            if (current != null && current.handle == player && current.isOnline()) current.sendMessage(mod.core.getConfig().getString("message.must_login_chat")); });
        return true;
    }

    /**
     * The most recently built instance takes the static slot.
     */
    public FmlLogin() { instance = this; }

    public void start(MinecraftServer minecraftServer, Path config, String loader) {
        server = minecraftServer;
        // A startup failure is rethrown rather than leaving core null, which would keep every
        // player blocked with no error.
        try { core = new SimpleLogin(config.resolve("SimpleLogin"), this); } catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", minecraftServer.getServerVersion(), loader).check();
    }
    /**
     * The finally block nulls core and clears the map even if close throws, so later hooks see no
     * core and treat players as blocked.
     */
    public void stop() { if (core != null) { try { core.close(); } catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); } finally { core = null; players.clear(); } } }
    public void tick() { if (core != null) core.tick(); }
    /**
     * The wrapper is stored before core.join so that findPlayer already returns it during the
     * core's handling.
     */
    public void join(ServerPlayer handle) { FmlPlayer player = new FmlPlayer(handle); players.put(handle.getUUID(), player); core.join(player); }
    /**
     * The identity check ignores a ServerPlayer that is no longer the stored handle, so an older
     * object cannot end the session of its replacement.
     */
    public void quit(ServerPlayer handle) { FmlPlayer current = players.get(handle.getUUID()); if (current != null && current.handle == handle) { core.quit(handle.getUUID()); players.remove(handle.getUUID()); } }
    /**
     * Respawning yields a new ServerPlayer for the same UUID; the wrapper is replaced and
     * core.rebind moves the session to it instead of starting a new join.
     */
    public void respawn(ServerPlayer handle) { FmlPlayer next = new FmlPlayer(handle); players.put(handle.getUUID(), next); core.rebind(next); }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each core command is registered bare and with one greedy argument that holds the rest of
        // the line, e.g. "/login a b" passes "a b".
        for (String command : SimpleLogin.COMMANDS) dispatcher.register(Commands.literal(command)
                .executes(ctx -> execute(ctx.getSource(), command, "")).then(Commands.argument("arguments", StringArgumentType.greedyString())
                .executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
    }

    /**
     * A player source is looked up in the map, and an untracked player gives null, so nothing
     * runs; other sources get an anonymous Sender that forwards to the command source.
     */
    private int execute(CommandSourceStack source, String command, String args) {
        Sender sender = source.getEntity() instanceof ServerPlayer ? players.get(source.getEntity().getUUID()) : new Sender() {
            @Override public void sendMessage(String message) { VersionBridge.send(source, message); }
            @Override public boolean isOp() { return VersionBridge.op(source); }
            @Override public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
        };
        // Arguments are split on single spaces, and an empty string becomes an empty array rather
        // than [""]; the result is always 1.
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" ")); return 1;
    }

    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        // The label is the lower-cased first word, so "/LOGIN x" arrives without its slash as
        // "LOGIN x" and becomes "login".
        String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    /**
     * A leading slash is stripped, and with no instance or core every command is rejected.
     */
    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        if (raw.startsWith("/")) raw = raw.substring(1); FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        if (mod.core.allowCommand(player.getUUID(), raw)) return false;
        // A disallowed command is handed to interceptCommand so that the player gets the refusal
        // message.
        interceptCommand(player, raw); return true;
    }

    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance; if (mod == null || mod.core == null) return true;
        // split with -1 keeps trailing empty parts, so "login a " yields ["login", "a", ""].
        String[] parts = raw.split(" ", -1); String name = parts[0].toLowerCase(Locale.ROOT); boolean owned = SimpleLogin.COMMANDS.contains(name);
        // A command the core does not own passes through untouched when allowed; owned commands
        // are always consumed and run through the queue below.
        if (!owned && mod.core.allowCommand(player.getUUID(), raw)) return false;
        mod.server.execute(() -> { FmlPlayer current = mod.players.get(player.getUUID());
            if (current == null || current.handle != player || !current.isOnline()) return;
            // allowCommand is checked again on the server thread; if allowed, an owned command
            // runs with its name and the remaining parts, e.g. "login a b" becomes "login" and
            // ["a", "b"].
            if (!mod.core.allowCommand(player.getUUID(), raw)) current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            else if (owned) mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]); });
        // Returning true tells the caller the original command was handled here.
        return true;
    }

    @Override public Player findPlayer(UUID id) { return players.get(id); }
    /**
     * An exact case-insensitive match returns at once; otherwise the shortest name with the given
     * prefix wins, e.g. "st" among Steve and Steven picks Steve, and an empty name picks the
     * shortest name of all.
     */
    @Override public Player findPlayer(String name) {
        FmlPlayer best = null;
        for (FmlPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (best == null || player.getName().length() < best.getName().length())) best = player;
        }
        return best;
    }

    /**
     * The handle comparisons elsewhere use reference equality against this field.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;
        FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        @Override public UUID getUniqueId() { return handle.getUUID(); }
        @Override public String getName() { return handle.getName().getString(); }
        /**
         * An InetSocketAddress yields the bare host address without a port; other address types
         * fall back to toString.
         */
        @Override public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Online only while the player list maps the UUID to this exact handle and the connection
         * is up, so a wrapper around a replaced handle reports offline.
         */
        @Override public boolean isOnline() { return server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle); }
        @Override public void sendMessage(String message) { VersionBridge.send(handle, message); }
        @Override public void kickPlayer(String message) { handle.connection.disconnect(VersionBridge.text(message)); }
        /**
         * True for any source at permission level 1 or above.
         */
        @Override public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); }
        @Override public boolean hasPermission(String permission) { return VersionBridge.permission(handle.createCommandSourceStack(), permission); }
        @Override public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
