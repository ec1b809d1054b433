/*
 * Connects server events and commands to the SimpleLogin core. It keeps a map from each player's
 * UUID to a wrapper around that player's current ServerPlayer handle. Static hooks reach the
 * single adapter through `instance` and treat players as blocked whenever the adapter or core is
 * missing. Work that must touch a player is queued with server.execute, and the queued task first
 * checks that the map still holds the same handle and that it is online. `start` must run before
 * any join, and `stop` empties the map and drops the core.
 */
package com.garvinor.simplelogin.adapters.v1_20_3;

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
     * Set by the constructor, so the last adapter built wins; while it is null, every ServerPlayer
     * counts as blocked.
     */
    public static volatile FmlLogin instance;
    /**
     * Holds one wrapper per UUID. `respawn` replaces the entry, and `quit` removes it only for the
     * exact handle stored.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    /**
     * Untracked players, such as those not yet passed to `join`, are never restricted here, even
     * though `blocked` alone would report them blocked.
     */
    public static boolean restrictedConnection(ServerPlayer player) {
        return instance != null && instance.players.containsKey(player.m_20148_()) && blocked(player);
    }

    /**
     * Non-player entities are never blocked. Without an adapter or core every player is blocked,
     * so login is still required when startup failed.
     */
    public static boolean blocked(Entity entity) {
        if (!(entity instanceof ServerPlayer)) return false;
        FmlLogin mod = instance;
        return mod == null || mod.core == null || !mod.core.authenticated(entity.m_20148_());
    }

    /**
     * When the core is missing, chat is denied for any blocked player. Otherwise the
     * "block-chat-before-login" setting decides, defaulting to true.
     */
    public static boolean blockedChat(ServerPlayer player) {
        boolean denied = blocked(player) && (instance == null || instance.core == null
                || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        // The reply is queued, and the check on `handle` stops it from reaching a newer handle
        // created by a respawn or reconnect with the same UUID.
        if (denied && mod != null && mod.core != null) mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.m_20148_());
            if (current != null && current.handle == player && current.isOnline())
                current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
        });
        return denied;
    }

    public FmlLogin() { instance = this; }

    /**
     * Any failure building the core is rethrown, so the server does not keep running with an
     * adapter that has no core.
     */
    public void start(MinecraftServer s, Path config, String loader) {
        server = s;
        try {
            core = new SimpleLogin(config.resolve("SimpleLogin"), this);
        } catch (Exception e) {
            throw new IllegalStateException("SimpleLogin failed closed during startup", e);
        }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.m_129786_(), loader).check();
    }

    /**
     * The finally block drops the core and empties the map even if close throws, so later calls to
     * `blocked` still fail closed while the exception propagates.
     */
    public void stop() {
        if (core != null) try {
            core.close();
        } catch (Exception e) {
            throw new IllegalStateException("SimpleLogin database shutdown failed", e);
        } finally {
            core = null;
            players.clear();
        }
    }

    public void tick() { if (core != null) core.tick(); }

    /**
     * The wrapper is in the map before core.join runs, so `findPlayer` by UUID finds it during
     * that call.
     */
    public void join(ServerPlayer handle) {
        FmlPlayer player = new FmlPlayer(handle);
        players.put(handle.m_20148_(), player);
        core.join(player);
    }

    /**
     * A logout for a handle that has already been replaced leaves the newer entry and the core's
     * state untouched.
     */
    public void quit(ServerPlayer handle) {
        FmlPlayer current = players.get(handle.m_20148_());
        if (current != null && current.handle == handle) {
            core.quit(handle.m_20148_());
            players.remove(handle.m_20148_());
        }
    }

    public void respawn(ServerPlayer handle) {
        FmlPlayer next = new FmlPlayer(handle);
        players.put(handle.m_20148_(), next);
        core.rebind(next);
    }

    /**
     * Each command gets a bare form and a form with one greedy "arguments" string, and both reach
     * `execute`.
     */
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String command : SimpleLogin.COMMANDS) dispatcher.register(Commands.m_82127_(command)
                .executes(ctx -> execute(ctx.getSource(), command, ""))
                .then(Commands.m_82129_("arguments", StringArgumentType.greedyString()).executes(
                        ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
    }

    /**
     * A player source with no wrapper in the map runs nothing; sources that are not players get an
     * anonymous Sender. The return value is 1 in every case. Arguments are split on single spaces,
     * so "a  b" gives ["a", "", "b"].
     */
    private int execute(CommandSourceStack source, String command, String args) {
        Sender sender = source.m_81373_() instanceof ServerPlayer ? players.get(source.m_81373_().m_20148_())
                : new Sender() {
                    public void sendMessage(String message) { VersionBridge.send(source, message); }
                    public boolean isOp() { return VersionBridge.op(source); }
                    public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
                };
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    /**
     * Only labels in SimpleLogin.COMMANDS are taken over, matched case-insensitively: "Login pw"
     * gives label "login".
     */
    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    /**
     * Returns true to reject the command. With no core every command is rejected; a disallowed one
     * also queues the must-login reply through `interceptCommand`.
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
     * Returns true when the command is consumed. Owned commands are always consumed and run later
     * on the server thread; other commands pass through when allowed. Splitting with -1 keeps
     * trailing empties, so "login a " gives name "login" and args ["a", ""]. The queued task
     * checks allowCommand again: if that fails the player gets "message.must_login"; otherwise an
     * owned command runs.
     */
    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        String[] parts = raw.split(" ", -1);
        String name = parts[0].toLowerCase(Locale.ROOT);
        boolean owned = SimpleLogin.COMMANDS.contains(name);
        if (!owned && mod.core.allowCommand(player.m_20148_(), raw)) return false;
        mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.m_20148_());
            if (current == null || current.handle != player || !current.isOnline()) return;
            if (!mod.core.allowCommand(player.m_20148_(), raw)) {
                current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            } else if (owned) {
                mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
            }
        });
        return true;
    }

    public Player findPlayer(UUID id) { return players.get(id); }

    /**
     * An exact match ignoring case returns at once. Otherwise the shortest name starting with the
     * text wins: for "al", "Alex" beats "Alexander". An empty name matches every player, and ties
     * keep the first name found in the map's iteration order.
     */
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
     * Wraps one handle. Callers compare `handle` by identity to tell a current wrapper from a
     * stale one.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;

        FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        public UUID getUniqueId() { return handle.m_20148_(); }
        public String getName() { return handle.m_7755_().getString(); }
        /**
         * Returns the host text of an InetSocketAddress without the port; any other address, such
         * as the in-memory one of an integrated server's host, as its text.
         */
        public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Online only if the server's UUID lookup returns this same handle and the connection
         * still reports connected.
         */
        public boolean isOnline() { return server.m_6846_().m_11259_(getUniqueId()) == handle && VersionBridge.connected(handle); }
        public void sendMessage(String message) { VersionBridge.send(handle, message); }
        public void kickPlayer(String message) { handle.f_8906_.m_294716_(VersionBridge.text(message)); }
        public boolean isOp() { return VersionBridge.op(handle.m_20203_()); }
        public boolean hasPermission(String permission) { return VersionBridge.permission(handle.m_20203_(), permission); }

        public void restrict(boolean restricted, boolean blindness) {
            VersionBridge.restrict(handle, restricted, blindness);
        }
    }
}
