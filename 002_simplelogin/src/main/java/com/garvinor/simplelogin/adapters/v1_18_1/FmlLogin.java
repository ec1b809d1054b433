/*
 * Connects the SimpleLogin core to the Forge server. Loader events create the core, forward ticks,
 * and keep a UUID-keyed map of FmlPlayer wrappers in step with joins, respawns and quits. Static
 * checks called from event handlers read the shared instance and treat unauthenticated players as
 * blocked. Raw command text is either passed through or taken over, with the reply or core
 * execution posted to the server thread. start must run before join, quit or respawn, because
 * those use core without a null check.
 */
package com.garvinor.simplelogin.adapters.v1_18_1;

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
     * Set by the constructor; volatile so static checks see the latest object. Several helpers
     * copy it to a local once so a concurrent change cannot switch objects mid-check.
     */
    public static volatile FmlLogin instance;
    /**
     * Holds the newest wrapper per UUID. Respawn replaces entries, so posted tasks compare
     * current.handle with the ServerPlayer they captured to spot a stale entry.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server; private SimpleLogin core;

    /**
     * True only for a tracked player who is blocked; an untracked player counts as unrestricted
     * here, even with no instance.
     */
    public static boolean restrictedConnection(ServerPlayer player) {
        return instance != null && instance.players.containsKey(player.m_142081_()) && blocked(player);
    }
    /**
     * A ServerPlayer is blocked unless the core reports its UUID authenticated, and also whenever
     * there is no instance or core, such as before start or after stop nulls core.
     */
    public static boolean blocked(Entity entity) {
        if (!(entity instanceof ServerPlayer)) return false;
        FmlLogin mod = instance;
        return mod == null || mod.core == null || !mod.core.authenticated(entity.m_142081_());
    }
    /**
     * Denies chat for a blocked player unless "block-chat-before-login" is set false (default
     * true). With no instance or core it denies without reading config and sends no warning. The
     * warning is posted and sent only if this exact handle is still the tracked, online entry.
     */
    public static boolean blockedChat(ServerPlayer player) {
        boolean denied = blocked(player) && (instance == null || instance.core == null ||
                instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        if (denied && mod != null && mod.core != null) mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.m_142081_());
            if (current != null && current.handle == player && current.isOnline())
                current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
        });
        return denied;
    }

    public FmlLogin() { instance = this; }
    public void start(MinecraftServer s, Path config, String loader) {
        server = s;
        // Any failure becomes an IllegalStateException, so startup halts instead of leaving core
        // null.
        try { core = new SimpleLogin(config.resolve("SimpleLogin"), this); }
        catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.m_7630_(), loader).check();
    }
    /**
     * The finally block nulls core and empties the map even when close throws, and the failure
     * still propagates. With core already null, nothing runs and the map is left as is.
     */
    public void stop() { if (core != null) try { core.close(); } catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); } finally { core = null; players.clear(); } }
    public void tick() { if (core != null) core.tick(); }
    /**
     * Overwrites any earlier entry for the UUID before the core sees the new wrapper.
     */
    public void join(ServerPlayer handle) { FmlPlayer player = new FmlPlayer(handle); players.put(handle.m_142081_(), player); core.join(player); }
    public void quit(ServerPlayer handle) {
        FmlPlayer current = players.get(handle.m_142081_());
        // A logout for a handle that respawn has already replaced leaves the newer entry and the
        // core session untouched.
        if (current != null && current.handle == handle) {
            core.quit(handle.m_142081_()); players.remove(handle.m_142081_()); }
    }
    /**
     * The core is rebound to the new wrapper, so later identity checks compare against the
     * respawned ServerPlayer.
     */
    public void respawn(ServerPlayer handle) { FmlPlayer next = new FmlPlayer(handle); players.put(handle.m_142081_(), next); core.rebind(next); }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each core command is registered in two forms: bare, passing "", and with a greedy
        // argument that takes the rest of the line, so "/login pw 1" passes "pw 1".
        for (String command : SimpleLogin.COMMANDS)
            dispatcher.register(Commands.m_82127_(command).executes(ctx -> execute(ctx.getSource(), command, ""))
                    .then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
                            .executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
    }

    /**
     * Player sources use their tracked wrapper, and an untracked player makes the command do
     * nothing. Any other source gets a Sender built on that source. Splitting on single spaces
     * turns "a  b" into ["a", "", "b"]. The method returns 1 whatever the outcome.
     */
    private int execute(CommandSourceStack source, String command, String args) {
        Sender sender = source.m_81373_() instanceof ServerPlayer ? players.get(source.m_81373_().m_142081_()) : new Sender() {
            @Override public void sendMessage(String message) { VersionBridge.send(source, message); }
            @Override public boolean isOp() { return VersionBridge.op(source); }
            @Override public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
        };
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        // The first word is lowercased before the lookup, so "LOGIN pw" matches "login".
        String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }
    /**
     * Returning true means the command is rejected. Everything is rejected when no instance or
     * core exists. A command the core refuses is still passed to interceptCommand so the player
     * gets the must_login message.
     */
    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        if (raw.startsWith("/")) raw = raw.substring(1); FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        if (mod.core.allowCommand(player.m_142081_(), raw)) return false;
        interceptCommand(player, raw); return true;
    }

    /**
     * Returns false only for a command the core does not own and allows. Everything else is
     * consumed. The posted task checks allowCommand again, because the login state may change
     * before it runs.
     */
    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        // The -1 limit keeps trailing empties, so "login pw " yields args ["pw", ""].
        String[] parts = raw.split(" ", -1);
        String name = parts[0].toLowerCase(Locale.ROOT);
        boolean owned = SimpleLogin.COMMANDS.contains(name);
        if (!owned && mod.core.allowCommand(player.m_142081_(), raw)) return false;
        // Handled on the server thread; the player may have left or been replaced meanwhile
        mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.m_142081_());
            if (current == null || current.handle != player || !current.isOnline()) return;
            // Refused commands, owned or not, get the must_login message. Only allowed owned
            // commands run, under their lowercased name.
            if (!mod.core.allowCommand(player.m_142081_(), raw))
                current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            else if (owned) mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
        });
        return true;
    }

    @Override public Player findPlayer(UUID id) { return players.get(id); }
    /**
     * Returns an exact case-insensitive match at once. Otherwise it returns the shortest name that
     * starts with the query, so "alex" picks "Alex1" (5) over "Alexander" (9). Ties keep the first
     * name seen in map order.
     */
    @Override public Player findPlayer(String name) {
        FmlPlayer best = null;
        for (FmlPlayer player : players.values()) if (player.getName().equalsIgnoreCase(name)) return player;
            else if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) &&
                    (best == null || player.getName().length() < best.getName().length())) best = player;
        return best;
    }

    /**
     * Wraps one fixed ServerPlayer; a respawn builds a new wrapper instead of changing this one.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;
        FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        public UUID getUniqueId() { return handle.m_142081_(); }
        public String getName() { return handle.m_7755_().getString(); }
        public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Counts as offline once the server's lookup for this UUID returns a different handle,
         * even if this connection still reports true.
         */
        public boolean isOnline() { return server.m_6846_().m_11259_(getUniqueId()) == handle && VersionBridge.connected(handle); }
        public void sendMessage(String message) { VersionBridge.send(handle, message); }
        public void kickPlayer(String message) { handle.f_8906_.m_9942_(VersionBridge.text(message)); }
        public boolean isOp() { return VersionBridge.op(handle.m_20203_()); }
        public boolean hasPermission(String permission) { return VersionBridge.permission(handle.m_20203_(), permission); }
        public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
