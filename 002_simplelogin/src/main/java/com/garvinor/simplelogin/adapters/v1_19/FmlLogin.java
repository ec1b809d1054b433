/*
 * Connects the SimpleLogin core to the Minecraft server through the Platform interface.
 * LoaderEntrypoint drives start, stop and tick, and join, quit and respawn keep a map from UUID to
 * an FmlPlayer wrapper that the core reaches through findPlayer. The static checks read the
 * volatile instance and treat a missing instance or core as unauthenticated, so players stay
 * restricted before startup and after shutdown. Replies and command runs from those checks are
 * queued with server.execute and first confirm that the map still holds the same online handle.
 * start must run before join, quit, respawn and execute, which dereference core.
 */
package com.garvinor.simplelogin.adapters.v1_19;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.garvinor.simplelogin.ModrinthUpdateChecker;
import com.garvinor.simplelogin.Platform;
import com.garvinor.simplelogin.Player;
import com.garvinor.simplelogin.Sender;
import com.garvinor.simplelogin.SimpleLogin;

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
     * Set by the constructor, so the most recently constructed FmlLogin is the one every static
     * check reads.
     */
    public static volatile FmlLogin instance;
    /**
     * Keyed by UUID and holding one wrapper per player; join and respawn overwrite the entry with
     * the newest handle, and stop clears it.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    public static boolean restrictedConnection(ServerPlayer player) {
        // Untracked players, such as those not yet passed to join, are never reported here even
        // though blocked would return true for them.
        return instance != null && instance.players.containsKey(player.m_20148_()) && blocked(player);
    }

    public static boolean blocked(Entity entity) {
        if (!(entity instanceof ServerPlayer)) return false;
        FmlLogin mod = instance;
        // With no instance or no core this is !(false), which is true, so every ServerPlayer
        // counts as blocked until start succeeds.
        return !(mod != null && mod.core != null && mod.core.authenticated(entity.m_20148_()));
    }

    public static boolean blockedChat(ServerPlayer player) {
        // The config flag is read only when a core exists and defaults to true; without a core,
        // any blocked player is denied chat.
        boolean denied = blocked(player) && (instance == null || instance.core == null
                || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        // The reply is queued, and it is dropped if the entry now holds a different handle (after
        // a respawn or relog) or the player went offline.
        if (denied && mod != null && mod.core != null) mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.m_20148_());
            if (current != null && current.handle == player && current.isOnline())
                current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
        });
        return denied;
    }

    public FmlLogin() {
        instance = this;
    }

    public void start(MinecraftServer minecraftServer, Path config, String loader) {
        server = minecraftServer;
        try {
            // A failed core leaves core null and rethrows, so startup aborts while every player
            // still counts as blocked.
            core = new SimpleLogin(config.resolve("SimpleLogin"), this);
        } catch (Exception e) {
            throw new IllegalStateException("SimpleLogin failed closed during startup", e);
        }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", minecraftServer.m_7630_(), loader).check();
    }
    public void stop() {
        if (core != null) {
            try {
                core.close();
            } catch (Exception e) {
                throw new IllegalStateException("SimpleLogin database shutdown failed", e);
            } finally {
                core = null;
                players.clear();
            }
        }
    }
    public void tick() {
        if (core != null) core.tick();
    }

    public void join(ServerPlayer handle) {
        FmlPlayer player = new FmlPlayer(handle);
        // The wrapper goes into the map before core.join, so lookups made during join already find
        // it.
        players.put(handle.m_20148_(), player);
        core.join(player);
    }

    public void quit(ServerPlayer handle) {
        FmlPlayer current = players.get(handle.m_20148_());
        // A logout from a handle that has since been replaced must not end the session of the
        // newer handle.
        if (current == null || current.handle != handle) return;
        core.quit(handle.m_20148_());
        players.remove(handle.m_20148_());
    }

    public void respawn(ServerPlayer handle) {
        // A respawn brings a new entity handle; the new wrapper replaces the old one, and
        // core.rebind moves the session onto it.
        FmlPlayer next = new FmlPlayer(handle);
        players.put(handle.m_20148_(), next);
        core.rebind(next);
    }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String command : SimpleLogin.COMMANDS) {
            // Each label gets two forms: the bare label runs with empty arguments, and the greedy
            // "arguments" node passes the rest of the line as one string.
            dispatcher.register(Commands.m_82127_(command)
                    .executes(ctx -> execute(ctx.getSource(), command, ""))
                    .then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
                            .executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
        }
    }

    private int execute(CommandSourceStack source, String command, String args) {
        // A player source maps to its wrapper, which is null for an untracked player, and then the
        // command is silently skipped; other sources get an anonymous Sender.
        Sender sender = source.m_81373_() instanceof ServerPlayer ? players.get(source.m_81373_().m_20148_()) : new Sender() {
            public void sendMessage(String message) { VersionBridge.send(source, message); }
            public boolean isOp() { return VersionBridge.op(source); }
            public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
        };
        // Splitting "old new" gives ["old","new"]. The result is always 1, whether or not anything
        // ran.
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        // Limit -1 keeps empty pieces; only the lowercased first token is compared with the
        // command list.
        String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        // A leading slash is removed so "/login x" and "login x" are checked alike.
        if (raw.startsWith("/")) raw = raw.substring(1);
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        if (mod.core.allowCommand(player.m_20148_(), raw)) return false;
        // Only a disallowed command gets here; interceptCommand queues the must_login reply, or
        // runs an owned command if it is allowed by then.
        interceptCommand(player, raw);
        return true;
    }

    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        // With limit -1, "login pw " splits into ["login","pw",""], so a trailing space yields an
        // empty last argument.
        String[] parts = raw.split(" ", -1);
        String name = parts[0].toLowerCase(Locale.ROOT);
        boolean owned = SimpleLogin.COMMANDS.contains(name);
        // An allowed command that SimpleLogin does not own returns false and is left to the
        // server's own dispatcher.
        if (!owned && mod.core.allowCommand(player.m_20148_(), raw)) return false;
        // Everything else is consumed (true is returned) and handled later; owned commands run
        // through the core, not the dispatcher.
        mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.m_20148_());
            if (current == null || current.handle != player || !current.isOnline()) return;
            // allowCommand is checked again because the player's state may have changed since the
            // command was queued.
            if (!mod.core.allowCommand(player.m_20148_(), raw)) current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            else if (owned) mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
        });
        return true;
    }

    public Player findPlayer(UUID id) { return players.get(id); }

    public Player findPlayer(String name) {
        FmlPlayer best = null;
        for (FmlPlayer player : players.values()) {
            // An exact match, ignoring case, returns at once; otherwise the shortest name starting
            // with the query wins. With "Alex" and "Alexander" online, "al" finds "Alex" (4 < 9),
            // and with a tie the first one seen stays.
            if (player.getName().equalsIgnoreCase(name)) return player;
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (best == null || player.getName().length() < best.getName().length())) best = player;
        }
        return best;
    }

    /**
     * Wraps one ServerPlayer handle; the checks above compare this handle by identity to detect
     * stale entries.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;

        FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        public UUID getUniqueId() { return handle.m_20148_(); }
        public String getName() { return handle.m_7755_().getString(); }
        /**
         * For an InetSocketAddress this is the bare host address, with no port; any other address
         * kind uses its toString.
         */
        public String ip() { return VersionBridge.address(handle) instanceof java.net.InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Online only when the server's lookup by UUID returns this exact handle and the
         * connection reports true.
         */
        public boolean isOnline() { return server.m_6846_().m_11259_(getUniqueId()) == handle && VersionBridge.connected(handle); }
        public void sendMessage(String message) { VersionBridge.send(handle, message); }
        public void kickPlayer(String message) { handle.f_8906_.m_9942_(VersionBridge.text(message)); }
        public boolean isOp() { return VersionBridge.op(handle.m_20203_()); }
        public boolean hasPermission(String permission) { return VersionBridge.permission(handle.m_20203_(), permission); }
        public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
