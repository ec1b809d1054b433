/*
 * Adapts the game server to the Platform interface that the SimpleLogin core drives. Joined
 * players are wrapped as FmlPlayer objects in a UUID-keyed map that start, join, quit, respawn and
 * stop maintain. start must run before the other instance methods, and stop clears the core and
 * the map. Static hooks read the volatile instance and reject everything while the adapter or core
 * is absent. Any work they defer is queued on the server thread and first checks that the same
 * player object is still online.
 */
package com.garvinor.simplelogin.adapters.v26_1_2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.garvinor.simplelogin.ModrinthUpdateChecker;
import com.garvinor.simplelogin.Platform;
import com.garvinor.simplelogin.Player;
import com.garvinor.simplelogin.Sender;
import com.garvinor.simplelogin.SimpleLogin;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

public final class FmlLogin implements Platform {
    /**
     * Set by the constructor; volatile so any thread calling a static hook sees the latest
     * assignment.
     */
    public static volatile FmlLogin instance;
    /**
     * Tracked wrappers by UUID: replaced on respawn and removed on quit.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    public static boolean restrictedConnection(net.minecraft.server.level.ServerPlayer player) {
        // False for untracked players; tracked ones follow blocked.
        return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player);
    }

    public static boolean blocked(net.minecraft.world.entity.Entity entity) {
        if (!(entity instanceof net.minecraft.server.level.ServerPlayer)) return false;
        FmlLogin mod = instance;
        // Non-players are never blocked; a player is blocked while the adapter or core is missing,
        // or until the core authenticates its UUID.
        return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID());
    }

    public static boolean blockedChat(net.minecraft.server.level.ServerPlayer player) {
        // Blocked players lose chat unless the config key is false; with no core, chat is denied
        // outright.
        boolean denied = blocked(player) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        if (denied && mod != null && mod.core != null) {
            // The notice is sent later, and only if this exact player object is still tracked and
            // online.
            mod.server.execute(() -> {
                FmlPlayer current = mod.players.get(player.getUUID());
                if (current != null && current.handle == player && current.isOnline())
                    current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
            });
        }
        return denied;
    }

    public FmlLogin() { instance = this; }

    public void start(MinecraftServer s, Path config, String loader) {
        server = s;
        try {
            // Any construction failure is rethrown so server start fails instead of running
            // without a core.
            core = new SimpleLogin(config.resolve("SimpleLogin"), this);
        } catch (Exception e) {
            throw new IllegalStateException("SimpleLogin failed closed during startup", e);
        }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.getServerVersion(), loader).check();
    }

    public void stop() {
        if (core != null) {
            try {
                core.close();
            } catch (Exception e) {
                throw new IllegalStateException("SimpleLogin database shutdown failed", e);
            } finally {
                // Cleared in finally so ticks and hooks see no core even when close throws.
                core = null;
                players.clear();
            }
        }
    }

    public void tick() { if (core != null) core.tick(); }

    public void join(net.minecraft.server.level.ServerPlayer handle) {
        FmlPlayer player = new FmlPlayer(handle);
        // Stored before core.join so findPlayer already returns this wrapper while the core
        // handles the join.
        players.put(handle.getUUID(), player);
        core.join(player);
    }

    public void quit(net.minecraft.server.level.ServerPlayer handle) {
        FmlPlayer current = players.get(handle.getUUID());
        // Removes only the wrapper of this exact handle, so a logout for a stale object leaves a
        // newer entry alone.
        if (current != null && current.handle == handle) {
            core.quit(handle.getUUID());
            players.remove(handle.getUUID());
        }
    }

    public void respawn(net.minecraft.server.level.ServerPlayer handle) {
        FmlPlayer next = new FmlPlayer(handle);
        // The event's handle is wrapped afresh so later identity checks compare against the
        // current object.
        players.put(handle.getUUID(), next);
        core.rebind(next);
    }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each command is registered bare, which passes an empty argument string, and with one
        // greedy argument taking the rest of the line.
        for (String command : SimpleLogin.COMMANDS)
            dispatcher.register(Commands.literal(command)
                    .executes(ctx -> execute(ctx.getSource(), command, ""))
                    .then(Commands.argument("arguments", StringArgumentType.greedyString())
                            .executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
    }

    private int execute(CommandSourceStack source, String command, String args) {
        // A player source maps to its tracked wrapper and is dropped if untracked; other sources
        // get a sender that replies through the source.
        Sender sender = source.getEntity() instanceof net.minecraft.server.level.ServerPlayer ? players.get(source.getEntity().getUUID()) : new Sender() {
            public void sendMessage(String message) { VersionBridge.send(source, message); }
            public boolean isOp() { return VersionBridge.op(source); }
            public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
        };
        // Splits on single spaces, so "a b" gives two arguments; returns 1 even when nothing ran.
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    public static boolean interceptPrivateCommand(net.minecraft.server.level.ServerPlayer player, String raw) {
        // Lowercases the first token, e.g. "Login x" gives "login"; only the mod's own commands go
        // on.
        String label = raw.split(" ", -1)[0].toLowerCase(java.util.Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    public static boolean rejectGameplayCommand(net.minecraft.server.level.ServerPlayer player, String raw) {
        // Returns true to reject; one leading slash is stripped.
        if (raw.startsWith("/")) raw = raw.substring(1);
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        if (mod.core.allowCommand(player.getUUID(), raw)) return false;
        // Sends the notice or runs an owned command; the command is rejected either way.
        interceptCommand(player, raw);
        return true;
    }

    public static boolean interceptCommand(net.minecraft.server.level.ServerPlayer player, String raw) {
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        String[] parts = raw.split(" ", -1);
        String name = parts[0].toLowerCase(java.util.Locale.ROOT);
        boolean owned = SimpleLogin.COMMANDS.contains(name);
        // Allowed foreign commands pass through; owned ones are always consumed and run later.
        if (!owned && mod.core.allowCommand(player.getUUID(), raw)) return false;
        mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.getUUID());
            if (current == null || current.handle != player || !current.isOnline()) return;
            // Permission is rechecked on the server thread; e.g. "register a b" runs register with
            // arguments a and b.
            if (!mod.core.allowCommand(player.getUUID(), raw)) current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            else if (owned) mod.core.execute(current, name, parts.length > 1 ? java.util.Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
        });
        return true;
    }

    public Player findPlayer(UUID id) { return players.get(id); }

    /**
     * An exact case-insensitive match returns at once; otherwise the shortest name with that
     * prefix wins, so "ale" picks Alex over Alexander.
     */
    public Player findPlayer(String name) {
        FmlPlayer best = null;
        for (FmlPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
            if (player.getName().toLowerCase(java.util.Locale.ROOT).startsWith(name.toLowerCase(java.util.Locale.ROOT)) && (best == null || player.getName().length() < best.getName().length())) best = player;
        }
        return best;
    }

    private final class FmlPlayer implements Player {
        final net.minecraft.server.level.ServerPlayer handle;
        FmlPlayer(net.minecraft.server.level.ServerPlayer handle) { this.handle = handle; }
        public UUID getUniqueId() { return handle.getUUID(); }
        public String getName() { return handle.getName().getString(); }
        /**
         * Bare host address for socket addresses, otherwise the address's own text.
         */
        public String ip() { return VersionBridge.address(handle) instanceof java.net.InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Online only while the player list holds this exact object and its connection is open.
         */
        public boolean isOnline() { return server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle); }
        public void sendMessage(String message) { VersionBridge.send(handle, message); }
        public void kickPlayer(String message) { handle.connection.disconnect(VersionBridge.text(message)); }
        public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); }
        public boolean hasPermission(String permission) { return VersionBridge.permission(handle.createCommandSourceStack(), permission); }
        public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
