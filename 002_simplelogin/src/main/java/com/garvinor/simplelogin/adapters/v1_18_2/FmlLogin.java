/*
 * Adapts the shared SimpleLogin core to a Forge server. Each online ServerPlayer is wrapped in an
 * FmlPlayer and kept in a UUID-keyed map, lifecycle calls (start, tick, join, respawn, quit, stop)
 * are forwarded to the core, and the mod's commands are routed through Brigadier. Static hooks
 * used by event handlers read the single live instance. The blocked and command checks treat
 * players as blocked while no core is loaded. Work that messages a player or runs a command for
 * one is queued onto the server thread. Each queued task first confirms that the map still holds
 * the same handle and that it is online, so stale or disconnected players are skipped.
 */
package com.garvinor.simplelogin.adapters.v1_18_2;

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
     * Set by the constructor. blocked and the command hooks copy it into a local before use.
     */
    public static volatile FmlLogin instance;
    /**
     * join and respawn overwrite the entry with a fresh wrapper. quit removes it only when the
     * handle still matches, so a newer entry for the same UUID survives a late quit.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server; private SimpleLogin core;
    /**
     * True only for a player the map knows about who is not authenticated; an unknown player or a
     * missing instance gives false.
     */
    public static boolean restrictedConnection(ServerPlayer player) { return instance != null && instance.players.containsKey(player.m_142081_()) && blocked(player); }
    /**
     * Non-players are never blocked. For a player, a missing instance or core counts as blocked,
     * so checks made before start or after stop fail closed.
     */
    public static boolean blocked(Entity entity) { if (!(entity instanceof ServerPlayer)) return false; FmlLogin mod = instance; return mod == null || mod.core == null || !mod.core.authenticated(entity.m_142081_()); }
    public static boolean blockedChat(ServerPlayer player) {
        // Chat is denied when the player is blocked and the config flag (default true) is set.
        // With no instance or core, blocking alone decides.
        boolean denied = blocked(player) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true)); FmlLogin mod = instance;
        // The warning is sent later on the server thread, and only if the map still holds this
        // exact handle and it is online. The denial is returned at once either way.
        if (denied && mod != null && mod.core != null) mod.server.execute(() -> { FmlPlayer current = mod.players.get(player.m_142081_()); if (current != null && current.handle == player && current.isOnline()) current.sendMessage(mod.core.getConfig().getString("message.must_login_chat")); }); return denied;
    }
    public FmlLogin() { instance = this; }
    /**
     * A failure building the core is rethrown, so startup aborts instead of continuing with a null
     * core. The core's files live in a SimpleLogin subfolder of the config directory.
     */
    public void start(MinecraftServer s, Path config, String loader) { server = s; try { core = new SimpleLogin(config.resolve("SimpleLogin"), this); } catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); } new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.m_7630_(), loader).check(); }
    /**
     * The finally block clears core and the map even if close throws, so later hooks see an
     * unloaded mod.
     */
    public void stop() { if (core != null) { try { core.close(); } catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); } finally { core = null; players.clear(); } } }
    public void tick() { if (core != null) core.tick(); }
    /**
     * Requires start to have run, since core is used without a null check.
     */
    public void join(ServerPlayer handle) { FmlPlayer player = new FmlPlayer(handle); players.put(handle.m_142081_(), player); core.join(player); }
    public void quit(ServerPlayer handle) { FmlPlayer current = players.get(handle.m_142081_()); if (current != null && current.handle == handle) { core.quit(handle.m_142081_()); players.remove(handle.m_142081_()); } }
    /**
     * The wrapper is rebuilt around the handle given by the respawn, and the core is rebound to
     * it, so later identity checks compare against this handle.
     */
    public void respawn(ServerPlayer handle) { FmlPlayer next = new FmlPlayer(handle); players.put(handle.m_142081_(), next); core.rebind(next); }
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each command is registered in two forms: bare, passing an empty argument string, and
        // with one greedy argument holding the rest of the line.
        for (String command : SimpleLogin.COMMANDS) dispatcher.register(Commands.m_82127_(command).executes(ctx -> execute(ctx.getSource(), command, ""))
            .then(Commands.m_82129_("arguments", StringArgumentType.greedyString()).executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
    }
    /**
     * A player source resolves to its map wrapper; if that is null, nothing runs. Other sources
     * get an anonymous Sender backed by VersionBridge. Arguments are split on single spaces, and
     * an empty string becomes no arguments. The method returns 1 either way.
     */
    private int execute(CommandSourceStack source, String command, String args) { Sender sender = source.m_81373_() instanceof ServerPlayer ? players.get(source.m_81373_().m_142081_()) : new Sender() { public void sendMessage(String message) { VersionBridge.send(source, message); } public boolean isOp() { return VersionBridge.op(source); } public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); } }; if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" ")); return 1; }
    /**
     * Only the mod's own labels, matched case-insensitively on the first word, reach
     * interceptCommand; everything else returns false.
     */
    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) { String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT); return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw); }
    /**
     * Strips one leading slash and rejects everything while no core is loaded. A command the core
     * allows passes through; a disallowed one goes to interceptCommand for the queued warning.
     */
    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) { if (raw.startsWith("/")) raw = raw.substring(1); FmlLogin mod = instance; if (mod == null || mod.core == null) return true; if (mod.core.allowCommand(player.m_142081_(), raw)) return false; interceptCommand(player, raw); return true; }
    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance; if (mod == null || mod.core == null) return true;
        // The limit -1 keeps trailing empty fields, so "login a " splits into login, a and an
        // empty string.
        String[] parts = raw.split(" ", -1); String name = parts[0].toLowerCase(Locale.ROOT); boolean owned = SimpleLogin.COMMANDS.contains(name);
        // Allowed foreign commands run normally. Owned commands are always consumed here and
        // executed later by the mod itself.
        if (!owned && mod.core.allowCommand(player.m_142081_(), raw)) return false;
        mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.m_142081_()); if (current == null || current.handle != player || !current.isOnline()) return;
            // Permission is rechecked on the server thread because the player's state may have
            // changed since the call.
            if (!mod.core.allowCommand(player.m_142081_(), raw)) current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            else if (owned) mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
        });
        return true;
    }
    @Override public Player findPlayer(UUID id) { return players.get(id); }
    /**
     * An exact case-insensitive match returns at once. Otherwise the shortest name with the given
     * prefix is kept: for "al" among Alex and Alexander, the result is Alex. Ties keep the first
     * one seen, and no match gives null.
     */
    @Override public Player findPlayer(String name) { FmlPlayer best = null; for (FmlPlayer player : players.values()) { if (player.getName().equalsIgnoreCase(name)) return player; if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (best == null || player.getName().length() < best.getName().length())) best = player; } return best; }
    private final class FmlPlayer implements Player {
        final ServerPlayer handle; FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        /**
         * ip reduces an InetSocketAddress to its bare host string; any other address type falls
         * back to toString.
         */
        public UUID getUniqueId() { return handle.m_142081_(); } public String getName() { return handle.m_7755_().getString();
        } public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Online means the server's lookup for this UUID returns this very handle and the
         * connection reports connected, so a replaced wrapper reads as offline.
         */
        public boolean isOnline() { return server.m_6846_().m_11259_(getUniqueId()) == handle && VersionBridge.connected(handle); }
        public void sendMessage(String message) { VersionBridge.send(handle, message); } public void kickPlayer(String message) { handle.f_8906_.m_9942_(VersionBridge.text(message)); }
        public boolean isOp() { return VersionBridge.op(handle.m_20203_()); } public boolean hasPermission(String permission) { return VersionBridge.permission(handle.m_20203_(), permission); }
        public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
