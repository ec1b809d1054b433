/*
 * Connects the server and its players to the core login logic. Event handlers call start, join,
 * quit, respawn, tick and stop. Each FmlPlayer wraps one ServerPlayer and is stored by UUID in a
 * concurrent map. Static checks read the volatile instance so hooks outside this object can ask
 * whether a player is still unauthenticated, and they treat a missing instance or core as blocked.
 * Work that sends messages or runs commands is queued on the server thread with server.execute,
 * and it first rechecks that the stored wrapper still holds the same handle and is online.
 */
package com.garvinor.simplelogin.adapters.v26_1_1;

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
    public static volatile FmlLogin instance;
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    /**
     * Both fields are set by start. core stays null before start and after stop, and every static
     * check tests for that.
     */
    private MinecraftServer server; private SimpleLogin core;

    /**
     * Returns false when there is no instance or the player was never tracked by join or respawn,
     * so only tracked, unauthenticated players count as restricted.
     */
    public static boolean restrictedConnection(ServerPlayer p) { return instance != null && instance.players.containsKey(p.getUUID()) && blocked(p); }
    /**
     * Non-player entities are never blocked. A player counts as blocked whenever the instance or
     * core is missing or core does not report the UUID as authenticated, so the check fails
     * closed.
     */
    public static boolean blocked(Entity e) { if (!(e instanceof ServerPlayer)) return false; FmlLogin m = instance; return m == null || m.core == null || !m.core.authenticated(e.getUUID()); }
    /**
     * Chat is blocked only when the player is blocked and "block-chat-before-login" is true, which
     * is also the default. The reply is deferred and dropped if the player has since reconnected
     * under a new handle or gone offline.
     */
    public static boolean blockedChat(ServerPlayer p) { boolean b = blocked(p) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true)); FmlLogin m = instance; if (b && m != null && m.core != null) m.server.execute(() -> { FmlPlayer fp = m.players.get(p.getUUID()); if (fp != null && fp.handle == p && fp.isOnline()) fp.sendMessage(m.core.getConfig().getString("message.must_login_chat")); }); return b; }

    /**
     * The most recently constructed adapter becomes the one all static checks consult.
     */
    public FmlLogin() { instance = this; }

    /**
     * A constructor failure is rethrown as IllegalStateException, so the error propagates to the
     * caller instead of leaving core null.
     */
    public void start(MinecraftServer server, Path configDir, String loader) {
        this.server = server;
        try { this.core = new SimpleLogin(configDir.resolve("SimpleLogin"), this); }
        catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
        // The update check reports "1.17.0" as the running plugin version, alongside the server
        // version and loader name.
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", server.getServerVersion(), loader).check();
    }

    /**
     * The finally block nulls core and clears the map even when close throws, so the static checks
     * then treat every player as blocked. A second call does nothing.
     */
    public void stop() {
        if (core != null) {
            try { core.close(); }
            catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); }
            finally { core = null; players.clear(); }
        }
    }
    public void tick() { if (core != null) core.tick(); }

    /**
     * Replaces any earlier wrapper for the same UUID. It needs start to have run, because core is
     * dereferenced.
     */
    public void join(ServerPlayer p) { FmlPlayer fp = new FmlPlayer(p); players.put(p.getUUID(), fp); core.join(fp); }
    /**
     * Acts only if the stored wrapper holds this exact object. A late logout for an old handle,
     * after the same UUID has rejoined, leaves the newer entry alone.
     */
    public void quit(ServerPlayer p) { FmlPlayer fp = players.get(p.getUUID()); if (fp != null && fp.handle == p) { core.quit(p.getUUID()); players.remove(p.getUUID()); } }
    /**
     * Stores a wrapper for the handle passed in, so later identity checks (fp.handle == p) match
     * the current player object.
     */
    public void respawn(ServerPlayer p) { FmlPlayer fp = new FmlPlayer(p); players.put(p.getUUID(), fp); core.rebind(fp); }

    /**
     * Each name is registered twice: the bare literal runs with empty arguments, and the greedy
     * form passes the rest of the line as one string.
     */
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : SimpleLogin.COMMANDS) dispatcher.register(Commands.literal(name).executes(c -> execute(c.getSource(), name, ""))
                .then(Commands.argument("arguments", StringArgumentType.greedyString()).executes(c -> execute(c.getSource(), name, StringArgumentType.getString(c, "arguments")))));
    }

    private int execute(CommandSourceStack source, String command, String args) {
        // A player source that is not in the map yields a null sender, and the command is ignored.
        // Other sources, such as the console, get an anonymous sender backed by the source stack.
        Sender sender = source.getEntity() instanceof ServerPlayer p ? players.get(p.getUUID()) : new Sender() {
            public void sendMessage(String message) { VersionBridge.send(source, message); }
            public boolean isOp() { return VersionBridge.op(source); }
            public boolean hasPermission(String node) { return VersionBridge.permission(source, node); }
        };
        // An empty string gives zero arguments. Any other string is split on single spaces, so "a
        // b" gives "a", "", "b". The method reports success (1) in every case.
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    /**
     * Only the first word is compared, lowercased. Commands whose name is not in COMMANDS return
     * false and go untouched.
     */
    public static boolean interceptPrivateCommand(ServerPlayer p, String raw) { String name = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT); return SimpleLogin.COMMANDS.contains(name) && interceptCommand(p, raw); }

    /**
     * Strips one leading slash. With no instance or core the command is rejected. Allowed commands
     * return false; all others are routed through interceptCommand and reported as rejected.
     */
    public static boolean rejectGameplayCommand(ServerPlayer p, String raw) { String command = raw.startsWith("/") ? raw.substring(1) : raw; FmlLogin m = instance; if (m == null || m.core == null) return true; if (m.core.allowCommand(p.getUUID(), command)) return false; interceptCommand(p, command); return true; }

    /**
     * Returning true means the caller should treat the command as consumed. Non-owned commands
     * that core allows return false. Owned ones are always consumed and either run or answered
     * with "message.must_login" later on the server thread. Splitting with -1 keeps trailing
     * empties, so "login pw " gives arguments "pw" and "".
     */
    public static boolean interceptCommand(ServerPlayer p, String raw) {
        FmlLogin m = instance; if (m == null || m.core == null) return true; String[] parts = raw.split(" ", -1); String name = parts[0].toLowerCase(Locale.ROOT); boolean owned = SimpleLogin.COMMANDS.contains(name);
        if (!owned && m.core.allowCommand(p.getUUID(), raw)) return false;
        m.server.execute(() -> { FmlPlayer fp = m.players.get(p.getUUID()); if (fp == null || fp.handle != p || !fp.isOnline()) return; if (!m.core.allowCommand(p.getUUID(), raw)) fp.sendMessage(m.core.getConfig().getString("message.must_login")); else if (owned) m.core.execute(fp, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]); });
        return true;
    }

    @Override public Player findPlayer(UUID id) { return players.get(id); }
    /**
     * An exact case-insensitive match returns at once. Otherwise the shortest name starting with
     * the prefix wins: "ste" against Steve and Stephanie gives Steve. Among prefix matches of
     * equal length, the first one in map iteration order is kept.
     */
    @Override public Player findPlayer(String name) { FmlPlayer best = null; for (FmlPlayer p : players.values()) { if (p.getName().equalsIgnoreCase(name)) return p; if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (best == null || p.getName().length() < best.getName().length())) best = p; } return best; }

    /**
     * An inner class, so isOnline can reach the enclosing server. handle never changes, and the
     * identity comparisons elsewhere depend on that.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;
        FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        @Override public UUID getUniqueId() { return handle.getUUID(); }
        @Override public String getName() { return handle.getName().getString(); }
        /**
         * Returns only the host part for internet sockets, and the address's toString for anything
         * else.
         */
        @Override public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * True only while the player list maps this UUID to this same object and the connection is
         * still open, so a wrapper left over from an earlier session reads as offline.
         */
        @Override public boolean isOnline() { return server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle); }
        @Override public void sendMessage(String message) { VersionBridge.send(handle, message); }
        @Override public void kickPlayer(String reason) { handle.connection.disconnect(VersionBridge.text(reason)); }
        /**
         * Both permission checks build a fresh command source stack on each call.
         */
        @Override public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); }
        @Override public boolean hasPermission(String node) { return VersionBridge.permission(handle.createCommandSourceStack(), node); }
        @Override public void restrict(boolean active, boolean blindness) { VersionBridge.restrict(handle, active, blindness); }
    }
}
