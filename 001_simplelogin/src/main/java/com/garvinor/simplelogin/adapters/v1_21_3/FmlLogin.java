/*
 * Connects the mod loader's server to the SimpleLogin core. Each connected ServerPlayer is wrapped
 * in an FmlPlayer, kept by UUID, and lifecycle events (start, tick, join, quit, respawn, stop) are
 * forwarded to the core. Static checks, reached through the volatile instance set by the
 * constructor, let event hooks block chat, commands and connections; they fail closed when the
 * instance or core is null. Messages and command runs triggered from hooks are deferred to the
 * server thread through server.execute. start must run before join, quit or respawn, because those
 * call the core without a null check.
 */
package com.garvinor.simplelogin.adapters.v1_21_3;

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
     * Volatile so that hooks running off the server thread see the instance assigned in the
     * constructor.
     */
    public static volatile FmlLogin instance;
    /**
     * One wrapper per UUID; join and respawn replace it, and quit removes it. A concurrent map,
     * because static hooks read it outside the server thread.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    /**
     * Only tracked players can be restricted; a UUID not yet passed through join yields false,
     * even when no core is running.
     */
    public static boolean restrictedConnection(ServerPlayer player) { return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player); }
    // Fails closed: without a running core every player is treated as unauthenticated.
    public static boolean blocked(Entity entity) { if (!(entity instanceof ServerPlayer)) return false; FmlLogin mod = instance; return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID()); }
    /**
     * Chat is denied when the player is blocked and block-chat-before-login is on (default true);
     * with no core, blocked is already true, so chat is denied. The reply is sent on the server
     * thread, and only if the tracked wrapper still holds this exact handle and is online.
     */
    public static boolean blockedChat(ServerPlayer player) {
        boolean denied = blocked(player) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance; if (denied && mod != null && mod.core != null) mod.server.execute(() -> { FmlPlayer current = mod.players.get(player.getUUID()); if (current != null && current.handle == player && current.isOnline()) current.sendMessage(mod.core.getConfig().getString("message.must_login_chat")); });
        return denied;
    }

    /**
     * The last constructed instance becomes the one every static hook uses.
     */
    public FmlLogin() { instance = this; }

    /**
     * Core construction errors are rethrown as IllegalStateException so start does not return with
     * a null core.
     */
    public void start(MinecraftServer s, Path config, String loader) { server = s; try { core = new SimpleLogin(config.resolve("SimpleLogin"), this); } catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); } new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.getServerVersion(), loader).check(); }
    /**
     * The finally block nulls the core and clears players even when close throws, so hooks fail
     * closed afterwards; the exception is still rethrown.
     */
    public void stop() {
        if (core != null) {
            try { core.close(); } catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); }
            finally { core = null; players.clear(); }
        }
    }
    /**
     * No-op before start and after stop.
     */
    public void tick() { if (core != null) core.tick(); }
    /**
     * Replaces any earlier wrapper for the same UUID before the core sees the player.
     */
    public void join(ServerPlayer handle) { FmlPlayer player = new FmlPlayer(handle); players.put(handle.getUUID(), player); core.join(player); }
    /**
     * Acts only when the tracked wrapper holds this exact handle, so a logout for a handle that
     * was already replaced leaves the newer entry intact.
     */
    public void quit(ServerPlayer handle) { FmlPlayer current = players.get(handle.getUUID()); if (current != null && current.handle == handle) { core.quit(handle.getUUID()); players.remove(handle.getUUID()); } }
    /**
     * Rebinds the core to a wrapper around the handle passed in, so later identity checks (handle
     * == player, isOnline) compare against it.
     */
    public void respawn(ServerPlayer handle) { FmlPlayer next = new FmlPlayer(handle); players.put(handle.getUUID(), next); core.rebind(next); }

    /**
     * Each command is registered bare and with one greedy string argument, so the whole rest of
     * the line reaches execute as a single string.
     */
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String command : SimpleLogin.COMMANDS)
            dispatcher.register(Commands.literal(command)
                .executes(ctx -> execute(ctx.getSource(), command, ""))
                .then(Commands.argument("arguments", StringArgumentType.greedyString())
                    .executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
    }

    /**
     * Player sources use their tracked wrapper; an untracked player gives null and the command is
     * silently dropped. Other sources get an anonymous Sender. Splitting keeps inner empty parts,
     * e.g. "a  b" gives ["a", "", "b"]. It always returns 1.
     */
    private int execute(CommandSourceStack source, String command, String args) {
        Sender sender = source.getEntity() instanceof ServerPlayer ? players.get(source.getEntity().getUUID()) : new Sender() {
            @Override public void sendMessage(String message) { VersionBridge.send(source, message); }
            @Override public boolean isOp() { return VersionBridge.op(source); }
            @Override public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
        };
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    /**
     * Only the core's own commands are intercepted; the label is the lowercased first token, e.g.
     * "Login pw" gives "login".
     */
    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    /**
     * Returns true to reject. A leading slash is stripped first, and commands the core allows pass
     * through. The rest go to interceptCommand, which answers or runs them.
     */
    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        if (raw.startsWith("/")) raw = raw.substring(1);
        FmlLogin mod = instance; if (mod == null || mod.core == null) return true;
        if (mod.core.allowCommand(player.getUUID(), raw)) return false;
        interceptCommand(player, raw);
        return true;
    }

    // Swallows the command and handles it on the server thread; own commands run there as well.
    public static boolean interceptCommand(ServerPlayer player, String raw) {
        // Fails closed: with no instance or core, every command is swallowed.
        FmlLogin mod = instance; if (mod == null || mod.core == null) return true;
        // The -1 limit keeps trailing empty parts, e.g. "login pw " gives ["login", "pw", ""], and
        // those reach the core as arguments.
        String[] parts = raw.split(" ", -1); String name = parts[0].toLowerCase(Locale.ROOT); boolean owned = SimpleLogin.COMMANDS.contains(name);
        // Foreign commands the core allows continue normally; own commands are always handled here
        // instead.
        if (!owned && mod.core.allowCommand(player.getUUID(), raw)) return false;
        // allowCommand is checked again on the server thread. Refused commands get the must_login
        // message, and an own command runs only when allowed, with the lowercased name and the
        // remaining parts.
        mod.server.execute(() -> { FmlPlayer current = mod.players.get(player.getUUID()); if (current != null && current.handle == player && current.isOnline()) { if (!mod.core.allowCommand(player.getUUID(), raw)) current.sendMessage(mod.core.getConfig().getString("message.must_login")); else if (owned) mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]); return; } });
        return true;
    }

    /**
     * Returns null for UUIDs that are not tracked.
     */
    @Override public Player findPlayer(UUID id) { return players.get(id); }
    // Exact match wins, otherwise the shortest name with the given prefix.
    @Override public Player findPlayer(String name) { FmlPlayer best = null; for (FmlPlayer player : players.values()) { if (player.getName().equalsIgnoreCase(name)) return player; if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (best == null || player.getName().length() < best.getName().length()) ) best = player; } return best; }

    /**
     * Binds one fixed ServerPlayer handle. It is an inner class so isOnline can reach the server's
     * player list.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;
        FmlPlayer(ServerPlayer h) { handle = h; }
        @Override public UUID getUniqueId() { return handle.getUUID(); }
        @Override public String getName() { return handle.getName().getString(); }
        /**
         * Uses the host address when the remote address is an InetSocketAddress, otherwise the
         * address's toString.
         */
        @Override public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * True only while the player list still maps the UUID to this exact handle and the
         * connection is open, so a replaced wrapper reports offline.
         */
        @Override public boolean isOnline() { return server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle); }
        @Override public void sendMessage(String message) { VersionBridge.send(handle, message); }
        @Override public void kickPlayer(String message) { handle.connection.disconnect(VersionBridge.text(message)); }
        /**
         * Operator here means permission level 1 or higher.
         */
        @Override public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); }
        @Override public boolean hasPermission(String permission) { return VersionBridge.permission(handle.createCommandSourceStack(), permission); }
        @Override public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
