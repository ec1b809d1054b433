/*
 * Adapts a Forge server to the SimpleLogin core: server events drive start, tick, join, quit and
 * respawn, and static hooks decide whether an unauthenticated player's chat, commands or
 * connection use is blocked. Each player is stored by id as an FmlPlayer that wraps one
 * ServerPlayer object. Deferred work compares that object by identity, so replies never reach a
 * stale handle. Work from the hooks is queued with server.execute so the core runs on the server
 * thread. start must run before join, quit, respawn or commands, and blocked,
 * rejectGameplayCommand and interceptCommand treat a missing instance or core as not logged in.
 */
package com.garvinor.simplelogin.adapters.v1_19_1;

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
     * Set by the constructor; the static hooks copy it to a local once, so each check uses the
     * same instance throughout.
     */
    public static volatile FmlLogin instance;
    /**
     * Keyed by the id from m_20148_; join and respawn replace the entry, and quit removes it only
     * while it still wraps the same ServerPlayer object.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    public static boolean restrictedConnection(ServerPlayer p) {
        // True only for a player that join or respawn has registered and that blocked reports as
        // not authenticated; with no instance it is false.
        return instance != null && instance.players.containsKey(p.m_20148_()) && blocked(p);
    }

    public static boolean blocked(Entity e) {
        if (!(e instanceof ServerPlayer)) return false;
        FmlLogin m = instance;
        // Non-player entities are never blocked; players are blocked when there is no instance, no
        // core, or the core does not report them as authenticated.
        return m == null || m.core == null || !m.core.authenticated(e.m_20148_());
    }

    public static boolean blockedChat(ServerPlayer p) {
        // Denied when blocked and either the core is missing or block-chat-before-login is true,
        // which is its default.
        boolean denied = blocked(p) && (instance == null || instance.core == null
                || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin m = instance;
        // The reply is queued on the server thread and sent only if the stored wrapper still wraps
        // this exact ServerPlayer and is online.
        if (denied && m != null && m.core != null)
            m.server.execute(() -> {
                FmlPlayer f = m.players.get(p.m_20148_());
                if (f != null && f.handle == p && f.isOnline()) f.sendMessage(m.core.getConfig().getString("message.must_login_chat"));
            });
        return denied;
    }

    /**
     * Each construction replaces the static instance, so the hooks follow the most recently built
     * adapter.
     */
    public FmlLogin() { instance = this; }

    public void start(MinecraftServer s, Path config, String loader) {
        server = s;
        // The core keeps its files in a SimpleLogin folder under the config path; a failure stops
        // startup instead of running without the core.
        try { core = new SimpleLogin(config.resolve("SimpleLogin"), this); }
        catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.m_7630_(), loader).check();
    }

    /**
     * The finally block drops the core and every wrapper even when close throws, so later calls do
     * nothing and blocked treats players as not logged in.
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
     * A new wrapper replaces any earlier one for the same id; core must already have been set by
     * start.
     */
    public void join(ServerPlayer p) {
        FmlPlayer f = new FmlPlayer(p);
        players.put(p.m_20148_(), f);
        core.join(f);
    }

    /**
     * A logout for a ServerPlayer that is no longer the stored one is ignored, so it cannot remove
     * the entry of a newer login under the same id.
     */
    public void quit(ServerPlayer p) {
        FmlPlayer f = players.get(p.m_20148_());
        if (f == null || f.handle != p) return;
        core.quit(p.m_20148_());
        players.remove(p.m_20148_());
    }

    /**
     * Stores a wrapper for the ServerPlayer object passed in and asks the core to rebind rather
     * than join.
     */
    public void respawn(ServerPlayer p) {
        FmlPlayer f = new FmlPlayer(p);
        players.put(p.m_20148_(), f);
        core.rebind(f);
    }

    /**
     * Each core command name gets one form with no arguments and one form that takes the rest of
     * the line as a greedy string named arguments; both forms go to execute.
     */
    public void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        for (String n : SimpleLogin.COMMANDS) d.register(Commands.m_82127_(n)
                .executes(c -> execute(c.getSource(), n, ""))
                .then(Commands.m_82129_("arguments", StringArgumentType.greedyString()).executes(c -> execute(c.getSource(), n, StringArgumentType.getString(c, "arguments")))));
    }

    private int execute(CommandSourceStack s, String command, String args) {
        // A player source uses its stored wrapper, which may be null, and then nothing runs; any
        // other source gets a Sender that answers through VersionBridge.
        Sender sender = s.m_81373_() instanceof ServerPlayer p ? players.get(p.m_20148_()) : new Sender() {
            public void sendMessage(String message) { VersionBridge.send(s, message); }
            public boolean isOp() { return VersionBridge.op(s); }
            public boolean hasPermission(String permission) { return VersionBridge.permission(s, permission); }
        };
        // Empty input becomes a zero-length array, because "".split(" ") would give one empty
        // element; the command always reports 1.
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        // Only the first word, lower-cased, is matched against the core's command names; other
        // commands return false and pass through.
        String name = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(name) && interceptCommand(player, raw);
    }

    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        // One leading slash is dropped before checking; any command the core does not allow is
        // rejected and handed to interceptCommand, which replies or runs it.
        if (raw.startsWith("/")) raw = raw.substring(1);
        FmlLogin m = instance;
        if (m == null || m.core == null) return true;
        if (m.core.allowCommand(player.m_20148_(), raw)) return false;
        interceptCommand(player, raw);
        return true;
    }

    public static boolean interceptCommand(ServerPlayer p, String raw) {
        FmlLogin m = instance;
        if (m == null || m.core == null) return true;
        // The -1 limit keeps trailing empty parts, so "login pw " splits to login, pw and an empty
        // string, and "Login pw" still finds the name login.
        String[] separated = raw.split(" ", -1);
        String name = separated[0].toLowerCase(Locale.ROOT);
        boolean owned = SimpleLogin.COMMANDS.contains(name);
        // Returns false, letting the command through, only for a command the core does not own and
        // does allow; owned commands are always consumed here.
        if (!owned && m.core.allowCommand(p.m_20148_(), raw)) return false;
        // The reply or run is queued on the server thread and dropped if this ServerPlayer is no
        // longer the stored, online one.
        m.server.execute(() -> {
            FmlPlayer f = m.players.get(p.m_20148_());
            if (f == null || f.handle != p || !f.isOnline()) return;
            // Authentication may have changed before this runs on the server thread, so check again.
            if (!m.core.allowCommand(p.m_20148_(), raw)) f.sendMessage(m.core.getConfig().getString("message.must_login"));
            else if (owned) m.core.execute(f, name, separated.length > 1 ? Arrays.copyOfRange(separated, 1, separated.length) : new String[0]);
        });
        return true;
    }

    public Player findPlayer(UUID id) { return players.get(id); }
    /**
     * An exact case-insensitive match returns at once. Otherwise the shortest name that starts
     * with the given text wins, so ste finds Steve over Stephanie, and a tie keeps whichever the
     * map yields first.
     */
    public Player findPlayer(String name) {
        FmlPlayer result = null;
        for (FmlPlayer p : players.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (result == null || p.getName().length() < result.getName().length())) result = p;
        }
        return result;
    }

    /**
     * Wraps one ServerPlayer object; other code compares its handle by identity to spot wrappers
     * left over from an earlier login or respawn.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;
        FmlPlayer(ServerPlayer p) { handle = p; }
        public UUID getUniqueId() { return handle.m_20148_(); }
        public String getName() { return handle.m_7755_().getString(); }
        /**
         * An InetSocketAddress gives only the host address without the port; any other kind of
         * address falls back to its toString.
         */
        public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Online only while the server's m_6846_().m_11259_ lookup for this id returns this same
         * object and VersionBridge reports the connection open.
         */
        public boolean isOnline() { return server.m_6846_().m_11259_(getUniqueId()) == handle && VersionBridge.connected(handle); }
        public void sendMessage(String message) { VersionBridge.send(handle, message); }
        /**
         * The kick message is parsed for § codes like any other text.
         */
        public void kickPlayer(String message) { handle.f_8906_.m_9942_(VersionBridge.text(message)); }
        public boolean isOp() { return VersionBridge.op(handle.m_20203_()); }
        public boolean hasPermission(String permission) { return VersionBridge.permission(handle.m_20203_(), permission); }
        public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
