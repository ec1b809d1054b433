/*
 * Connects the SimpleLogin core to a Minecraft server. It wraps each ServerPlayer in an FmlPlayer,
 * keeps the wrappers in a map keyed by UUID, and forwards join, quit, respawn, tick and commands
 * to the core. It also offers static checks that other code calls to decide whether a player may
 * chat or run commands. start must run before join, respawn or command handling. stop closes the
 * core, sets it to null and clears the map. Deferred work goes through server.execute, and each
 * queued task first checks that the same ServerPlayer object is still online.
 */
package com.garvinor.simplelogin.adapters.v1_19_3;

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
     * Set by every constructor call, so the static hooks use the last FmlLogin built; volatile
     * makes the new value visible to other threads.
     */
    public static volatile FmlLogin instance;
    /**
     * Holds at most one wrapper per UUID; join and respawn replace the entry, and quit removes it
     * only for the matching object.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    /**
     * Both are set by start. core is null before start and after stop, and tick and the static
     * hooks check for that.
     */
    private MinecraftServer server; private SimpleLogin core;

    /**
     * True only for a player that has a wrapper in the map and is still blocked; unlike blocked,
     * it returns false when there is no instance.
     */
    public static boolean restrictedConnection(ServerPlayer p) { return instance != null && instance.players.containsKey(p.m_20148_()) && blocked(p); }
    /**
     * Non-players are never blocked. A ServerPlayer stays blocked until the core reports its UUID
     * as authenticated, and is also blocked while there is no instance or core.
     */
    public static boolean blocked(Entity entity) { if (!(entity instanceof ServerPlayer)) return false; FmlLogin m = instance; return m == null || m.core == null || !m.core.authenticated(entity.m_20148_()); }
    public static boolean blockedChat(ServerPlayer p) {
        // block-chat-before-login defaults to true; without an instance or core the config can't
        // be read, so chat from a blocked player is denied.
        boolean deny = blocked(p) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin m = instance;
        // The notice is queued and sent only if the current wrapper still wraps this exact
        // ServerPlayer and is online, so a player who left or was replaced meanwhile gets nothing.
        if (deny && m != null && m.core != null) m.server.execute(() -> { FmlPlayer current = m.players.get(p.m_20148_()); if (current != null && current.handle == p && current.isOnline()) current.sendMessage(m.core.getConfig().getString("message.must_login_chat")); });
        return deny;
    }

    public FmlLogin() { instance = this; }
    public void start(MinecraftServer s, Path config, String loader) {
        this.server = s;
        // A failed core start is rethrown, so start never returns with core left null.
        try { core = new SimpleLogin(config.resolve("SimpleLogin"), this); }
        catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.m_7630_(), loader).check();
    }
    public void stop() {
        if (core != null) {
            // The finally block clears core and the map even when close throws; the close failure
            // still propagates.
            try { core.close(); }
            catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); }
            finally { core = null; players.clear(); }
        }
    }
    public void tick() { if (core != null) core.tick(); }
    /**
     * The wrapper is stored before core.join, so findPlayer already sees it during the join; core
     * is used without a null check.
     */
    public void join(ServerPlayer p) { FmlPlayer player = new FmlPlayer(p); players.put(p.m_20148_(), player); core.join(player); }
    /**
     * Ignored unless the stored wrapper holds this exact object, so a newer object for the same
     * UUID keeps its entry and its session in the core.
     */
    public void quit(ServerPlayer p) { FmlPlayer current = players.get(p.m_20148_()); if (current != null && current.handle == p) { core.quit(p.m_20148_()); players.remove(p.m_20148_()); } }
    /**
     * The new wrapper makes later identity checks (handle == p) match the respawned object.
     */
    public void respawn(ServerPlayer p) { FmlPlayer next = new FmlPlayer(p); players.put(p.m_20148_(), next); core.rebind(next); }

    public void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        // Each command takes either no arguments or one greedy string.
        for (String command : SimpleLogin.COMMANDS) d.register(Commands.m_82127_(command).executes(ctx -> execute(ctx.getSource(), command, ""))
            .then(Commands.m_82129_("arguments", StringArgumentType.greedyString()).executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
    }
    /**
     * A player source resolves to its map wrapper, which may be null; any other source gets an
     * anonymous Sender backed by VersionBridge. The method returns 1 whether or not anything ran.
     */
    private int execute(CommandSourceStack source, String command, String arguments) {
        Sender sender = source.m_81373_() instanceof ServerPlayer ? players.get(source.m_81373_().m_20148_()) : new Sender() {
            @Override public void sendMessage(String s) { VersionBridge.send(source, s); }
            @Override public boolean isOp() { return VersionBridge.op(source); }
            @Override public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
        };
        // Splitting on single spaces turns "a  b" into ["a", "", "b"]; an empty string gives zero
        // arguments rather than one empty one.
        if (sender != null && core != null) core.execute(sender, command, arguments.isEmpty() ? new String[0] : arguments.split(" "));
        return 1;
    }

    /**
     * Labels are compared in lower case, so "Foo bar" gives "foo"; for an owned label,
     * interceptCommand returns true whenever an instance and core exist.
     */
    public static boolean interceptPrivateCommand(ServerPlayer p, String command) { String label = command.split(" ", -1)[0].toLowerCase(Locale.ROOT); return SimpleLogin.COMMANDS.contains(label) && interceptCommand(p, command); }
    /**
     * Strips one leading slash, then lets the command through (false) only when the core allows
     * it. Otherwise it queues the interceptCommand handling and returns true; with no instance or
     * core every command is rejected.
     */
    public static boolean rejectGameplayCommand(ServerPlayer p, String command) { if (command.startsWith("/")) command = command.substring(1); FmlLogin m = instance; if (m == null || m.core == null) return true; if (m.core.allowCommand(p.m_20148_(), command)) return false; interceptCommand(p, command); return true; }
    public static boolean interceptCommand(ServerPlayer p, String command) {
        FmlLogin m = instance; if (m == null || m.core == null) return true;
        // The -1 limit keeps trailing empty strings, so "x a " splits to ["x", "a", ""] and the
        // core would get ["a", ""].
        String[] parts = command.split(" ", -1); String name = parts[0].toLowerCase(Locale.ROOT); boolean owned = SimpleLogin.COMMANDS.contains(name);
        // Commands not in COMMANDS pass through when allowed; commands in COMMANDS are always
        // taken over.
        if (!owned && m.core.allowCommand(p.m_20148_(), command)) return false;
        m.server.execute(() -> { FmlPlayer current = m.players.get(p.m_20148_()); if (current == null || current.handle != p || !current.isOnline()) return;
            // allowCommand is checked again inside the task, so any disallowed command gets
            // message.must_login; an allowed owned one runs with the lower-cased label and the
            // remaining parts.
            if (!m.core.allowCommand(p.m_20148_(), command)) current.sendMessage(m.core.getConfig().getString("message.must_login")); else if (owned) m.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]); });
        return true;
    }
    @Override public Player findPlayer(UUID id) { return players.get(id); }
    /**
     * An exact case-insensitive match returns at once; otherwise the shortest name with the prefix
     * wins. For "al" among Alice and Alan that is Alan, ties keep the first found in map order,
     * and no match gives null.
     */
    @Override public Player findPlayer(String name) { FmlPlayer best = null; for (FmlPlayer p : players.values()) { if (p.getName().equalsIgnoreCase(name)) return p; if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (best == null || p.getName().length() < best.getName().length())) best = p; } return best; }

    /**
     * Inner, not static, because isOnline reads the enclosing server; handle is fixed at
     * construction and compared by identity elsewhere.
     */
    private final class FmlPlayer implements Player { final ServerPlayer handle; FmlPlayer(ServerPlayer p) { handle = p; }
        @Override public UUID getUniqueId() { return handle.m_20148_(); }
        @Override public String getName() { return handle.m_7755_().getString(); }
        /**
         * The host of an InetSocketAddress; any other address, such as the in-memory one of an
         * integrated server's host, as its text.
         */
        @Override public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Reads false for a stale wrapper once the server's lookup by this UUID returns a
         * different object, or once the connection is no longer connected.
         */
        @Override public boolean isOnline() { return server.m_6846_().m_11259_(getUniqueId()) == handle && VersionBridge.connected(handle); }
        @Override public void sendMessage(String s) { VersionBridge.send(handle, s); }
        /**
         * The reason goes through VersionBridge.text, so section-sign codes become styles.
         */
        @Override public void kickPlayer(String s) { handle.f_8906_.m_9942_(VersionBridge.text(s)); }
        @Override public boolean isOp() { return VersionBridge.op(handle.m_20203_()); }
        @Override public boolean hasPermission(String permission) { return VersionBridge.permission(handle.m_20203_(), permission); }
        @Override public void restrict(boolean activate, boolean blindness) { VersionBridge.restrict(handle, activate, blindness); }
    }
}
