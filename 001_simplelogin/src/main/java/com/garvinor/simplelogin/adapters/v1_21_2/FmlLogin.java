/*
 * Connects the server's player, command and chat events to a SimpleLogin core, holding one wrapper
 * per player UUID in a shared map. Static hooks reach the live adapter through the volatile
 * instance and ask the core whether a player is authenticated. blocked, rejectGameplayCommand and
 * interceptCommand deny when no instance or core exists. start must run before join, quit or
 * respawn, which use the core without a null check; stop closes the core and empties the map.
 * Replies that touch a player are posted to the server thread and sent only if the stored wrapper
 * still holds the same handle and is online.
 */
package com.garvinor.simplelogin.adapters.v1_21_2;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.garvinor.simplelogin.ModrinthUpdateChecker;
import com.garvinor.simplelogin.Platform;
import com.garvinor.simplelogin.Player;
import com.garvinor.simplelogin.Sender;
import com.garvinor.simplelogin.SimpleLogin;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Arrays;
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
     * Set by the constructor so static hooks can reach the adapter; volatile makes that write
     * visible across threads.
     */
    public static volatile FmlLogin instance;
    /**
     * Keyed by UUID: respawn replaces the entry, and quit removes it only when the handle matches.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    /**
     * Returns false for a player with no entry yet, unlike blocked, which denies any
     * unauthenticated player even when no instance exists.
     */
    public static boolean restrictedConnection(ServerPlayer player) {
        return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player);
    }

    /**
     * Non-player entities are never blocked; a missing instance or core counts as blocked.
     */
    public static boolean blocked(Entity entity) {
        if (!(entity instanceof ServerPlayer)) {
            return false;
        }
        FmlLogin mod = instance;
        return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID());
    }

    public static boolean blockedChat(ServerPlayer player) {
        // Chat is denied when the player is blocked and block-chat-before-login is on (default
        // true), or when there is no core to read that flag from.
        boolean denied = blocked(player) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        if (denied && mod != null && mod.core != null) {
            // Checked again on the server thread so a player who quit or respawned meanwhile gets
            // no message through a stale handle.
            mod.server.execute(() -> {
                FmlPlayer current = mod.players.get(player.getUUID());
                if (current != null && current.handle == player && current.isOnline()) current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
            });
        }
        return denied;
    }

    public FmlLogin() {
        instance = this;
    }

    public void start(MinecraftServer s, Path config, String loader) {
        server = s;
        try {
            // Any failure becomes an unchecked exception, so it leaves the start event rather than
            // leaving core null.
            core = new SimpleLogin(config.resolve("SimpleLogin"), this);
        } catch (Exception e) {
            throw new IllegalStateException("SimpleLogin failed closed during startup", e);
        }
        // Runs after the core exists because it uses the core's logger.
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.getServerVersion(), loader).check();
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
        if (core != null) {
            core.tick();
        }
    }

    public void join(ServerPlayer handle) {
        // The wrapper is stored before core.join, so findPlayer calls made during the join already
        // find it.
        FmlPlayer player = new FmlPlayer(handle);
        players.put(handle.getUUID(), player);
        core.join(player);
    }

    public void quit(ServerPlayer handle) {
        FmlPlayer current = players.get(handle.getUUID());
        // A handle whose entry was already replaced by a newer one leaves the core and the map
        // untouched.
        if (current != null && current.handle == handle) {
            core.quit(handle.getUUID());
            players.remove(handle.getUUID());
        }
    }

    public void respawn(ServerPlayer handle) {
        // The event may deliver a different player object, so the wrapper is replaced and the core
        // rebound to keep the identity checks elsewhere matching.
        FmlPlayer next = new FmlPlayer(handle);
        players.put(handle.getUUID(), next);
        core.rebind(next);
    }

    public void registerCommands(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String command : SimpleLogin.COMMANDS) {
            // Each command is registered twice: bare, with empty arguments, and with a greedy
            // argument that passes the rest of the line as one string.
            dispatcher.register(Commands.literal(command)
                    .executes(ctx -> execute(ctx.getSource(), command, ""))
                    .then(Commands.argument("arguments", StringArgumentType.greedyString())
                            .executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
        }
    }

    private int execute(CommandSourceStack source, String command, String args) {
        // A player source uses its stored wrapper, so a player with no entry gets null and the
        // command is ignored; any other source gets a sender that forwards to VersionBridge.
        Sender sender = source.getEntity() instanceof ServerPlayer ? players.get(source.getEntity().getUUID()) : new Sender() {
            public void sendMessage(String message) { VersionBridge.send(source, message); }
            public boolean isOp() { return VersionBridge.op(source); }
            public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
        };
        // Splits on single spaces, e.g. "pw1 pw2" gives ["pw1","pw2"]; the result is always 1
        // whether or not anything ran.
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        // Only the lowercased first token decides ownership, e.g. "Login pw" gives "login"; other
        // commands return false and pass through.
        String label = raw.split(" ", -1)[0].toLowerCase(java.util.Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        // Strips a leading slash; with no adapter or core every command is rejected, and an
        // allowed one returns false.
        if (raw.startsWith("/")) raw = raw.substring(1);
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        if (mod.core.allowCommand(player.getUUID(), raw)) return false;
        interceptCommand(player, raw);
        return true;
    }

    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        // The -1 limit keeps trailing empty pieces, e.g. "login pw " gives ["login","pw",""].
        String[] parts = raw.split(" ", -1);
        String name = parts[0].toLowerCase(java.util.Locale.ROOT);
        boolean owned = SimpleLogin.COMMANDS.contains(name);
        // Only non-owned commands the core allows return false at once; everything else is taken
        // over (true) and handled later on the server thread.
        if (!owned && mod.core.allowCommand(player.getUUID(), raw)) return false;
        mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.getUUID());
            if (current == null || current.handle != player || !current.isOnline()) return;
            // Permission is checked again because login state may change before this runs; a
            // denied command gets the must_login message.
            if (!mod.core.allowCommand(player.getUUID(), raw)) {
                current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            } else if (owned) {
                // Arguments are the pieces after the label, e.g. "register a b" gives ["a","b"].
                mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
            }
        });
        return true;
    }

    public Player findPlayer(UUID id) {
        return players.get(id);
    }

    /**
     * An exact case-insensitive match returns at once; otherwise the shortest name starting with
     * the query wins, e.g. "ste" among Steve and Stevenson gives Steve. With equal lengths, the
     * first one iterated wins, and null means no match.
     */
    public Player findPlayer(String name) {
        FmlPlayer best = null;
        for (FmlPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
            if (player.getName().toLowerCase(java.util.Locale.ROOT).startsWith(name.toLowerCase(java.util.Locale.ROOT))
                    && (best == null || player.getName().length() < best.getName().length())) best = player;
        }
        return best;
    }

    /**
     * Wraps one ServerPlayer handle; other code compares handles with == to tell stale wrappers
     * apart.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;
        FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        public UUID getUniqueId() { return handle.getUUID(); }
        public String getName() { return handle.getName().getString(); }
        public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        public boolean isOnline() {
            // Online only when the server's player list maps this UUID to this same object and its
            // connection is still connected.
            return FmlLogin.this.server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle);
        }
        public void sendMessage(String message) { VersionBridge.send(handle, message); }
        public void kickPlayer(String message) { handle.connection.disconnect(VersionBridge.text(message)); }
        public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); }
        public boolean hasPermission(String permission) { return VersionBridge.permission(handle.createCommandSourceStack(), permission); }
        public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
