/*
 * Adapts the SimpleLogin core to a NeoForge server: start, tick, join, quit, respawn and stop are
 * forwarded to the core, and static checks decide whether a player's chat, commands or connection
 * are held back until the core reports them authenticated. The static checks read the shared
 * volatile instance set by the constructor, and they block when no instance or core exists.
 * Replies to blocked actions are queued with server.execute, and each queued task checks again on
 * the server thread that the same live player object is still online. The players map wraps each
 * ServerPlayer in an FmlPlayer keyed by UUID and serves the core's player lookups.
 */
package com.garvinor.simplelogin.adapters.v1_21;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.garvinor.simplelogin.ModrinthUpdateChecker;
import com.garvinor.simplelogin.Platform;
import com.garvinor.simplelogin.Player;
import com.garvinor.simplelogin.Sender;
import com.garvinor.simplelogin.SimpleLogin;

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
     * Set by the constructor so the static hooks can reach the live adapter; most hooks copy it
     * into a local so the null check and the later use see the same object.
     */
    public static volatile FmlLogin instance;
    /**
     * Holds the current wrapper for each UUID. Join and respawn replace the entry, quit removes it
     * only if it still wraps the departing handle, and stop clears it.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    /**
     * True only for a player registered through join or respawn who is still blocked; a player
     * missing from the map is not restricted here, even though blocked alone would say so.
     */
    public static boolean restrictedConnection(ServerPlayer player) {
        return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player);
    }

    /** Players are blocked until authenticated, and always while the core is not running. */
    public static boolean blocked(Entity entity) {
        if(!(entity instanceof ServerPlayer)) return false;
        FmlLogin mod = instance;
        // With no adapter or no running core, every server player counts as blocked.
        return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID());
    }

    public static boolean blockedChat(ServerPlayer player) {
        // Chat is denied when the player is blocked and the option is on, which it is by default;
        // with no core the option cannot be read, so chat is denied anyway.
        boolean denied = blocked(player)
                && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        if(denied && mod != null && mod.core != null) {
            // The reply runs later on the server thread. The check that the map still holds this
            // exact handle and that it is online keeps the message from reaching a player object
            // that was replaced or went offline in the meantime.
            mod.server.execute(() -> {
                FmlPlayer current = mod.players.get(player.getUUID());
                if(current != null && current.handle == player && current.isOnline())
                    current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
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
            // If building the core throws, core stays null and the error is rethrown unchecked, so
            // every blocked check keeps denying.
            core = new SimpleLogin(config.resolve("SimpleLogin"), this);
        } catch(Exception e) {
            throw new IllegalStateException("SimpleLogin failed closed during startup", e);
        }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.getServerVersion(), loader).check();
    }

    public void stop() {
        if(core != null) {
            try {
                core.close();
            } catch(Exception e) {
                // The finally block drops the core and all wrappers even when close throws, so
                // later hooks see no core and block everyone.
                throw new IllegalStateException("SimpleLogin database shutdown failed", e);
            } finally {
                core = null;
                players.clear();
            }
        }
    }

    public void tick() {
        // Ticks before start or after stop are ignored.
        if(core != null) core.tick();
    }

    public void join(ServerPlayer handle) {
        FmlPlayer player = new FmlPlayer(handle);
        players.put(handle.getUUID(), player);
        // The wrapper is in the map before core.join runs. Calling join while core is null throws
        // a NullPointerException.
        core.join(player);
    }

    public void quit(ServerPlayer handle) {
        FmlPlayer current = players.get(handle.getUUID());
        // Ignores a logout for a handle that is no longer the registered one, such as a stale
        // object after a newer wrapper was put in the map.
        if(current != null && current.handle == handle) {
            core.quit(handle.getUUID());
            players.remove(handle.getUUID());
        }
    }

    public void respawn(ServerPlayer handle) {
        FmlPlayer next = new FmlPlayer(handle);
        // Replaces this UUID's wrapper with one around the given handle, then has the core rebind
        // to it.
        players.put(handle.getUUID(), next);
        core.rebind(next);
    }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        for(String command : SimpleLogin.COMMANDS) {
            // Each core command takes an optional greedy argument string: "/cmd" alone passes "",
            // and "/cmd a b" passes "a b".
            dispatcher.register(Commands.literal(command)
              .executes(ctx -> execute(ctx.getSource(), command, ""))
              .then(Commands.argument("arguments", StringArgumentType.greedyString())
                .executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
        }
    }

    private int execute(CommandSourceStack source, String command, String args) {
        // A player source maps to its registered wrapper, or to null if it has none, which drops
        // the command. Any other source, such as the console, gets a Sender built on that source.
        Sender sender = source.getEntity() instanceof ServerPlayer
          ? players.get(source.getEntity().getUUID())
          : new Sender() {
              public void sendMessage(String message) { VersionBridge.send(source, message); }
              public boolean isOp() { return VersionBridge.op(source); }
              public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
          };
        // Arguments split on single spaces, so "a b" gives two args and "" gives none; the method
        // returns 1 to Brigadier whether or not the core ran.
        if(sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        // The -1 limit keeps empty trailing pieces. Only the first word, lowercased, selects the
        // command, so "Login x" matches "login".
        String label = raw.split(" ", -1)[0].toLowerCase(java.util.Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    /** Returns true when the command must not be dispatched normally. */
    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        // Removing a leading slash makes "/say hi" and "say hi" checked alike.
        if(raw.startsWith("/")) raw = raw.substring(1);
        FmlLogin mod = instance;
        if(mod != null && mod.core != null) {
            // A command the core allows runs normally. Anything else goes to interceptCommand for
            // a reply and is held back, and with no running core every command is rejected.
            if(mod.core.allowCommand(player.getUUID(), raw)) return false;
            interceptCommand(player, raw);
            return true;
        }
        return true;
    }

    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance;
        if(mod != null && mod.core != null) {
            String[] parts = raw.split(" ", -1);
            String name = parts[0].toLowerCase(java.util.Locale.ROOT);
            boolean owned = SimpleLogin.COMMANDS.contains(name);
            // Non-plugin commands the core allows pass through. Plugin commands are always taken
            // over and run on the server thread rather than by the normal dispatcher.
            if(!owned && mod.core.allowCommand(player.getUUID(), raw)) return false;

            mod.server.execute(() -> {
                FmlPlayer current = mod.players.get(player.getUUID());
                if(current == null || current.handle != player || !current.isOnline()) return;
                // Allowance is checked again when the task runs, because the player's state may
                // have changed since the task was queued.
                if(!mod.core.allowCommand(player.getUUID(), raw)) {
                    current.sendMessage(mod.core.getConfig().getString("message.must_login"));
                } else if(owned) {
                    // For "login abc" the core gets name "login" and args ["abc"]; "login abc "
                    // with a trailing space gives ["abc", ""].
                    mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
                }
            });
            return true;
        }
        // With no running core, the command is always held back.
        return true;
    }

    @Override public Player findPlayer(UUID id) { return players.get(id); }
    /**
     * An exact case-insensitive match returns at once. Otherwise the shortest name starting with
     * the query wins; for example, "ste" picks Steve over Stephanie. A tie keeps the first one in
     * map order, and null is returned if nothing matches.
     */
    @Override public Player findPlayer(String name) {
        FmlPlayer best = null;
        for(FmlPlayer p : players.values()) {
            if(p.getName().equalsIgnoreCase(name)) return p;
            if(p.getName().toLowerCase(java.util.Locale.ROOT).startsWith(name.toLowerCase(java.util.Locale.ROOT))
                    && (best == null || p.getName().length() < best.getName().length())) best = p;
        }
        return best;
    }

    /**
     * Wraps one ServerPlayer handle. A new wrapper is made on every join and respawn, so the
     * identity checks elsewhere compare handle.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;
        FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        @Override public UUID getUniqueId() { return handle.getUUID(); }
        @Override public String getName() { return handle.getName().getString(); }
        @Override public String ip() {
            // Any address other than an InetSocketAddress, such as the in-memory one of an
            // integrated server's host, is given as its text.
            return VersionBridge.address(handle) instanceof java.net.InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString();
        }
        @Override public boolean isOnline() {
            // Online only if the server's list still maps the UUID to this exact handle and the
            // connection is open, so a wrapper around a replaced handle reads as offline.
            return server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle);
        }
        @Override public void sendMessage(String message) { VersionBridge.send(handle, message); }
        @Override public void kickPlayer(String message) { handle.connection.disconnect(VersionBridge.text(message)); }
        @Override public boolean isOp() {
            // Op here means permission level 1 or higher on the player's command source.
            return VersionBridge.op(handle.createCommandSourceStack());
        }
        @Override public boolean hasPermission(String permission) {
            return VersionBridge.permission(handle.createCommandSourceStack(), permission);
        }
        @Override public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
