/*
 * Connects the SimpleLogin core to a Forge 1.18 server. Loader calls start and stop the core,
 * track each joined ServerPlayer in a UUID-keyed map of wrappers, and register the core's commands
 * with Brigadier. Static hooks read the shared instance to decide whether a player's chat,
 * commands or actions are blocked. They treat the player as blocked while no instance or core
 * exists. Replies to a player are queued onto the server thread and dropped unless the tracked
 * wrapper still holds the same handle and is online.
 */
package com.garvinor.simplelogin.adapters.v1_18;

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

/** Minecraft 1.18 Forge lifecycle adapter. */
public final class FmlLogin implements Platform {
    /**
     * Set by the constructor so the static hooks, which get no reference, can reach the live
     * adapter; volatile makes that write visible to hooks on any thread.
     */
    public static volatile FmlLogin instance;

    /**
     * Join and respawn overwrite the entry for a UUID, so it holds the latest handle seen, which
     * the identity checks below compare against.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    public static boolean restrictedConnection(ServerPlayer player) {
        // Unlike blocked, this returns false for a player not in the map, so a connection that
        // never went through join is not restricted here.
        return instance != null && instance.players.containsKey(player.m_142081_()) && blocked(player);
    }

    public static boolean blocked(Entity entity) {
        // Non-player entities are never blocked. A player counts as blocked when there is no
        // instance or core, so nothing passes before start or after stop.
        if (!(entity instanceof ServerPlayer)) return false;
        FmlLogin mod = instance;
        return mod == null || mod.core == null || !mod.core.authenticated(entity.m_142081_());
    }

    public static boolean blockedChat(ServerPlayer player) {
        // The config switch is read only when a core exists, defaulting to true; with no core, a
        // blocked player's chat is always denied.
        boolean denied = blocked(player) && (instance == null || instance.core == null
                || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        if (denied && mod != null && mod.core != null)
            mod.server.execute(() -> {
                FmlPlayer current = mod.players.get(player.m_142081_());
                if (current != null && current.handle == player && current.isOnline())
                    current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
            });
        return denied;
    }

    public FmlLogin() {
        instance = this;
    }

    public void start(MinecraftServer minecraftServer, Path config, String loader) {
        this.server = minecraftServer;
        try {
            // Core data lives in a SimpleLogin folder under the given config directory.
            this.core = new SimpleLogin(config.resolve("SimpleLogin"), this);
        } catch (Exception e) {
            // Refuse to start without a working core rather than let players in unchecked.
            throw new IllegalStateException("SimpleLogin failed closed during startup", e);
        }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", minecraftServer.m_7630_(), loader).check();
    }

    public void stop() {
        // A second call, or a call before start, does nothing.
        if (core == null) return;
        try {
            core.close();
        } catch (Exception e) {
            throw new IllegalStateException("SimpleLogin database shutdown failed", e);
        } finally {
            // Runs even when close throws, leaving the adapter stopped with every player reported
            // as blocked; the exception still propagates.
            core = null;
            players.clear();
        }
    }

    public void tick() {
        if (core != null) core.tick();
    }

    public void join(ServerPlayer handle) {
        // The wrapper is stored before core.join, so findPlayer already returns it while the core
        // handles the join. core is not checked here, so join must follow start.
        FmlPlayer player = new FmlPlayer(handle);
        players.put(handle.m_142081_(), player);
        core.join(player);
    }

    public void quit(ServerPlayer handle) {
        FmlPlayer current = players.get(handle.m_142081_());
        // A logout from a handle that is no longer tracked, such as one replaced by a newer join
        // for the same UUID, is ignored so it cannot end the newer session.
        if (current == null || current.handle != handle) return;
        core.quit(handle.m_142081_());
        players.remove(handle.m_142081_());
    }

    public void respawn(ServerPlayer handle) {
        // The new handle replaces the tracked one, so identity checks accept it and pending
        // replies for the old handle are dropped.
        FmlPlayer next = new FmlPlayer(handle);
        players.put(handle.m_142081_(), next);
        core.rebind(next);
    }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each name gets two nodes: the bare literal runs with no arguments, and a greedy
        // "arguments" child passes the rest of the line, e.g. "/login a b" gives "a b".
        for (String command : SimpleLogin.COMMANDS)
            dispatcher.register(Commands.m_82127_(command)
                    .executes(ctx -> execute(ctx.getSource(), command, ""))
                    .then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
                            .executes(ctx -> execute(ctx.getSource(), command,
                                    StringArgumentType.getString(ctx, "arguments")))));
    }

    private int execute(CommandSourceStack source, String command, String args) {
        // A player source must be tracked; an untracked one yields null and the command is
        // skipped. Other sources, such as the console, get a Sender that forwards to
        // VersionBridge.
        Sender sender = source.m_81373_() instanceof ServerPlayer
                ? players.get(source.m_81373_().m_142081_())
                : new Sender() {
            public void sendMessage(String message) { VersionBridge.send(source, message); }
            public boolean isOp() { return VersionBridge.op(source); }
            public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
        };
        // Returns 1 in every case, even when the command was skipped.
        if (sender == null || core == null) return 1;
        // "".split(" ") would give one empty element, so empty args become a zero-length array; "a
        // b" splits to a, "", b.
        core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        // Only the first space-separated token, lowercased, decides; commands not in
        // SimpleLogin.COMMANDS are left alone.
        String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        // Drops a leading slash so the core sees bare command text. Returns true (reject) with no
        // core and false when the core allows the command; otherwise interceptCommand queues the
        // notice.
        if (raw.startsWith("/")) raw = raw.substring(1);
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        if (mod.core.allowCommand(player.m_142081_(), raw)) return false;
        interceptCommand(player, raw);
        return true;
    }

    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        // Limit -1 keeps trailing empty tokens: "login pw " splits to login, pw, "".
        String[] parts = raw.split(" ", -1);
        String name = parts[0].toLowerCase(Locale.ROOT);
        boolean owned = SimpleLogin.COMMANDS.contains(name);
        // Returning true tells the caller to cancel the command. Commands the core owns are always
        // taken over here rather than passed to normal dispatch; others pass through only if
        // allowed.
        if (!owned && mod.core.allowCommand(player.m_142081_(), raw)) return false;
        mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.m_142081_());
            if (current == null || current.handle != player || !current.isOnline()) return;
            // Permission is checked again on the server thread, because the player's state may
            // have changed since the hook ran.
            if (!mod.core.allowCommand(player.m_142081_(), raw)) {
                current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            } else if (owned) {
                // Arguments are the tokens after the name: "Login secret" runs "login" with
                // [secret].
                mod.core.execute(current, name, parts.length > 1
                        ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
            }
        });
        return true;
    }

    public Player findPlayer(UUID id) { return players.get(id); }

    public Player findPlayer(String name) {
        // An exact case-insensitive match returns at once. Otherwise the shortest name that starts
        // with the query, ignoring case, wins: with Alexander and Alex2 online, "al" gives Alex2.
        // Equal lengths keep the first found in map order. An empty query matches every name, and
        // no match gives null.
        FmlPlayer best = null;
        for (FmlPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
                    && (best == null || player.getName().length() < best.getName().length())) best = player;
        }
        return best;
    }

    /**
     * Bound to one handle for life; a respawn makes a new wrapper instead of updating this one.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;
        FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        public UUID getUniqueId() { return handle.m_142081_(); }
        public String getName() { return handle.m_7755_().getString(); }
        public String ip() {
            // Any address other than an InetSocketAddress, such as the in-memory one of an
            // integrated server's host, is given as its text.
            return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString();
        }
        public boolean isOnline() {
            // True only while the server's lookup by this UUID returns this very handle and its
            // connection reports connected, so a wrapper left over after respawn or rejoin reads
            // offline.
            return server.m_6846_().m_11259_(getUniqueId()) == handle && VersionBridge.connected(handle);
        }
        public void sendMessage(String message) { VersionBridge.send(handle, message); }
        public void kickPlayer(String message) {
            handle.f_8906_.m_9942_(VersionBridge.text(message));
        }
        public boolean isOp() { return VersionBridge.op(handle.m_20203_()); }
        public boolean hasPermission(String permission) {
            return VersionBridge.permission(handle.m_20203_(), permission);
        }
        public void restrict(boolean restricted, boolean blindness) {
            VersionBridge.restrict(handle, restricted, blindness);
        }
    }
}
