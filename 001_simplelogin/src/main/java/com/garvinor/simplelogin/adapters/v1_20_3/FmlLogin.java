/*
 * Bridges the SimpleLogin core to a NeoForge server: loader events drive one instance, which keeps
 * a UUID-keyed map of player wrappers and forwards joins, quits, respawns, ticks and commands to
 * the core. Static hooks reach it through the instance field to block chat, commands or
 * connections, and treat a missing core as not logged in. Follow-up work is queued with
 * server.execute and skipped unless the map still holds the same online ServerPlayer.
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
    private MinecraftServer server; private SimpleLogin core;

    public static boolean restrictedConnection(ServerPlayer player) {
        // True only for a player that has a wrapper in the map and is not yet authenticated;
        // untracked players are never restricted here.
        return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player);
    }

    // Fails closed: without a running core every player counts as unauthenticated.
    public static boolean blocked(Entity entity) {
        if (!(entity instanceof ServerPlayer)) return false;
        var mod = instance;
        return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID());
    }

    public static boolean blockedChat(ServerPlayer player) {
        // Chat is denied to blocked players when block-chat-before-login is on, which defaults to
        // true, or when there is no core.
        boolean denied = blocked(player) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        var mod = instance;
        // The warning is queued onto the server thread and dropped if the player has left or the
        // entry now wraps another object.
        if (denied && mod != null && mod.core != null) mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.getUUID());
            if (current != null && current.handle == player && current.isOnline()) current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
        });
        return denied;
    }

    /**
     * The static hooks reach the mod only through this field, so the most recently built FmlLogin
     * receives them all.
     */
    public FmlLogin() { instance = this; }

    public void start(MinecraftServer s, Path config, String loader) {
        this.server = s;
        // Config lives in a SimpleLogin folder under the given directory; a failure is rethrown
        // unchecked and leaves core null, so every player stays blocked.
        try { core = new SimpleLogin(config.resolve("SimpleLogin"), this); }
        catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.getServerVersion(), loader).check();
    }
    public void stop() {
        // The finally block clears core and the map even when close throws, so after stop every
        // hook fails closed.
        if (core != null) try { core.close(); } catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); }
        finally { core = null; players.clear(); }
    }
    public void tick() { if (core != null) core.tick(); }

    public void join(ServerPlayer handle) {
        // The wrapper is stored before core.join, so lookups made during the join already find the
        // player.
        FmlPlayer player = new FmlPlayer(handle); players.put(handle.getUUID(), player);
        core.join(player);
    }
    public void quit(ServerPlayer handle) {
        FmlPlayer current = players.get(handle.getUUID());
        // The identity check stops the logout of an older handle from dropping a newer entry with
        // the same UUID.
        if (current != null && current.handle == handle) { core.quit(handle.getUUID()); players.remove(handle.getUUID()); }
    }
    public void respawn(ServerPlayer handle) { FmlPlayer next = new FmlPlayer(handle); players.put(handle.getUUID(), next); core.rebind(next); }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each command gets a bare form, run with an empty argument string, and a form that takes
        // the rest of the line as one greedy string.
        for (String command : SimpleLogin.COMMANDS) dispatcher.register(Commands.literal(command)
                .executes(ctx -> execute(ctx.getSource(), command, ""))
                .then(Commands.argument("arguments", StringArgumentType.greedyString())
                        .executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
    }

    private int execute(CommandSourceStack source, String command, String args) {
        // A player source uses its map wrapper and is ignored when it has none; any other source
        // gets a one-off Sender built on the command source.
        var sender = (source.getEntity() instanceof ServerPlayer player) ? players.get(player.getUUID()) : new Sender() {
            public void sendMessage(String m) { VersionBridge.send(source, m); }
            public boolean isOp() { return VersionBridge.op(source); }
            public boolean hasPermission(String p) { return VersionBridge.permission(source, p); }
        };
        // An empty string maps to no arguments, because splitting it would give one empty element;
        // "a  b" gives a, an empty string and b. Brigadier always gets 1.
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        String label = raw.split(" ", -1)[0].toLowerCase(java.util.Locale.ROOT);
        // Only the mod's own names, matched lower-case on the first word, reach interceptCommand;
        // anything else returns false.
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }
    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        if (raw.startsWith("/")) raw = raw.substring(1);
        var mod = instance;
        if (mod == null || mod.core == null) return true;
        if (mod.core.allowCommand(player.getUUID(), raw)) return false;
        interceptCommand(player, raw);
        return true;
    }
    // Returns true when the command is swallowed; own commands are run later on the server thread.
    public static boolean interceptCommand(ServerPlayer player, String raw) {
        var mod = instance;
        if (mod == null || mod.core == null) return true;
        // The -1 limit keeps trailing empty words, so "login pw " passes pw and an empty string as
        // arguments.
        String[] parts = raw.split(" ", -1);
        String name = parts[0].toLowerCase(java.util.Locale.ROOT);
        boolean owned = SimpleLogin.COMMANDS.contains(name);
        if (!owned && mod.core.allowCommand(player.getUUID(), raw)) return false;
        mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.getUUID());
            if (current == null || current.handle != player || !current.isOnline()) return;
            // allowCommand is checked again on the server thread, so an own command runs only if
            // it is still allowed then; otherwise must_login is sent.
            if (!mod.core.allowCommand(player.getUUID(), raw)) current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            else if (owned) mod.core.execute(current, name, parts.length > 1 ? java.util.Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
        });
        return true;
    }

    @Override public Player findPlayer(UUID id) { return players.get(id); }
    // Exact match wins; otherwise the shortest name starting with the given prefix.
    @Override public Player findPlayer(String name) {
        FmlPlayer best = null;
        for (FmlPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
            // Prefix matching ignores case; among equal lengths the first one met in map order
            // stays, so with Alex and Alexander the query al gives Alex.
            if (player.getName().toLowerCase(java.util.Locale.ROOT).startsWith(name.toLowerCase(java.util.Locale.ROOT)) && (best == null || player.getName().length() < best.getName().length())) best = player;
        }
        return best;
    }

    private final class FmlPlayer implements Player {
        final ServerPlayer handle; FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        @Override public UUID getUniqueId() { return handle.getUUID(); }
        @Override public String getName() { return handle.getName().getString(); }
        @Override public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Online means the player list still maps this UUID to this very object and its connection
         * is open.
         */
        @Override public boolean isOnline() { return server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle); }
        @Override public void sendMessage(String message) { VersionBridge.send(handle, message); }
        @Override public void kickPlayer(String message) { handle.connection.disconnect(VersionBridge.text(message)); }
        @Override public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); }
        @Override public boolean hasPermission(String permission) { return VersionBridge.permission(handle.createCommandSourceStack(), permission); }
        @Override public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
