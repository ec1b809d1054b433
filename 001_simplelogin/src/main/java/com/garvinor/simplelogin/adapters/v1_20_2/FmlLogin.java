/*
 * Adapts the SimpleLogin core to a NeoForge server. It keeps a map from player UUID to an
 * FmlPlayer wrapper and forwards start, tick, join, quit, respawn and stop to the core. Chat and
 * commands pass through static gates that read the single static instance and treat a missing
 * instance or core as not logged in. Tasks that message a player or run a command are posted with
 * server.execute, and each re-reads the map and compares handles so it acts only on the same
 * online player. start must run before join, quit or respawn, which call core directly.
 */
package com.garvinor.simplelogin.adapters.v1_20_2;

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
     * The static hooks copy the volatile instance into a local once, so a concurrent replacement
     * cannot change it halfway through a check; players is a concurrent map because both static
     * hooks and posted server tasks read it.
     */
    public static volatile FmlLogin instance; private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>(); private MinecraftServer server; private SimpleLogin core;
    /**
     * True only for a player already placed in the map by join or respawn who is still blocked;
     * unlike blocked, a null instance yields false here.
     */
    public static boolean restrictedConnection(ServerPlayer player) { return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player); }
    /**
     * Non-players are never blocked; for a player, a missing instance or core counts as blocked,
     * and otherwise blocked means the core does not report the UUID as authenticated.
     */
    public static boolean blocked(Entity entity) { if (!(entity instanceof ServerPlayer)) return false; FmlLogin mod = instance; return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID()); }
    public static boolean blockedChat(ServerPlayer player) {
        // Chat is denied for a blocked player when there is no core to ask, or when
        // "block-chat-before-login" is on, which it is by default.
        boolean denied = blocked(player) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        // The returned flag lets the caller cancel the chat; the warning is queued and sent only
        // if the same handle is still mapped and online.
        if (denied && mod != null && mod.core != null) mod.server.execute(() -> { FmlPlayer current = mod.players.get(player.getUUID()); if (current != null && current.handle == player && current.isOnline()) current.sendMessage(mod.core.getConfig().getString("message.must_login_chat")); });
        return denied;
    }
    /**
     * Each construction replaces the instance that every static hook reads.
     */
    public FmlLogin() { instance = this; }

    /**
     * Settings live in a SimpleLogin folder under the given config directory; a core that fails to
     * build is rethrown so startup stops instead of continuing with no core.
     */
    public void start(MinecraftServer s, Path config, String loader) { server = s; try { core = new SimpleLogin(config.resolve("SimpleLogin"), this);
        } catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.getServerVersion(), loader).check(); }
    /**
     * The finally block clears core and the map even when close throws, so the static gates go
     * back to blocking every player.
     */
    public void stop() { if (core == null) return; try { core.close(); } catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); } finally { core = null; players.clear(); } }
    public void tick() { if (core != null) core.tick(); }
    /**
     * The wrapper is stored before core.join, so findPlayer already resolves it while the core
     * handles the join.
     */
    public void join(ServerPlayer handle) { FmlPlayer player = new FmlPlayer(handle); players.put(handle.getUUID(), player); core.join(player); }
    /**
     * A quit for a handle that is no longer the mapped one, such as an entity replaced by respawn,
     * is ignored so the newer entry stays.
     */
    public void quit(ServerPlayer handle) { FmlPlayer current = players.get(handle.getUUID()); if (current == null || current.handle != handle) return; core.quit(handle.getUUID()); players.remove(handle.getUUID()); }
    /**
     * A respawn brings a new ServerPlayer; the map entry is replaced and the core is rebound to
     * the new wrapper.
     */
    public void respawn(ServerPlayer handle) { FmlPlayer next = new FmlPlayer(handle); players.put(handle.getUUID(), next); core.rebind(next); }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each command registers a bare form with empty arguments and a greedy form; "/login abc
        // def" passes "abc def".
        for (String command : SimpleLogin.COMMANDS) dispatcher.register(Commands.literal(command).executes(ctx -> execute(ctx.getSource(), command, "")).then(Commands.argument("arguments", StringArgumentType.greedyString()).executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
    }

    private int execute(CommandSourceStack source, String command, String args) {
        // A player source maps to its wrapper, and none means the command is skipped; other
        // sources get an anonymous Sender backed by the source.
        Sender sender = source.getEntity() instanceof ServerPlayer ? players.get(source.getEntity().getUUID()) : new Sender() { public void sendMessage(String message) { VersionBridge.send(source, message); } public boolean isOp() { return VersionBridge.op(source); } public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); } };
        // Arguments are split on single spaces, so "a  b" gives ["a", "", "b"]; the result is
        // always 1.
        if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    /**
     * The label is the first token, lowercased, so "LOGIN pw" checks "login"; only the core's own
     * commands go on to interceptCommand.
     */
    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) { String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT); return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw); }
    /**
     * A leading slash is stripped; with no core every command is rejected, and a disallowed one is
     * handed to interceptCommand for the reply.
     */
    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) { if (raw.startsWith("/")) raw = raw.substring(1); FmlLogin mod = instance; if (mod == null || mod.core == null) return true; if (mod.core.allowCommand(player.getUUID(), raw)) return false; interceptCommand(player, raw); return true; }

    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance; if (mod == null || mod.core == null) return true;
        // The -1 limit keeps trailing empty tokens: "login pw " splits into ["login", "pw", ""].
        String[] parts = raw.split(" ", -1); String name = parts[0].toLowerCase(Locale.ROOT); boolean owned = SimpleLogin.COMMANDS.contains(name);
        // Only allowed commands the core does not own pass straight through; owned commands are
        // always taken over here.
        if (!owned && mod.core.allowCommand(player.getUUID(), raw)) return false;
        // Handled on the server thread; the player may have left or respawned in the meantime
        mod.server.execute(() -> { FmlPlayer current = mod.players.get(player.getUUID()); if (current == null || current.handle != player || !current.isOnline()) return;
            // Permission is checked again on the server thread because login state may have
            // changed since the hook ran; owned commands run with the tokens after the name.
            if (!mod.core.allowCommand(player.getUUID(), raw)) current.sendMessage(mod.core.getConfig().getString("message.must_login")); else if (owned) mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]); });
        return true;
    }

    @Override public Player findPlayer(UUID id) { return players.get(id); }
    /**
     * An exact match, ignoring case, returns at once; otherwise the shortest name with the prefix
     * wins, so "al" picks "Alex" over "Alexander", and ties keep the first found in map order.
     */
    @Override public Player findPlayer(String name) { FmlPlayer best = null; for (FmlPlayer player : players.values()) { if (player.getName().equalsIgnoreCase(name)) return player; if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (best == null || player.getName().length() < best.getName().length())) best = player; } return best; }

    /**
     * Wraps one ServerPlayer entity; the handle's identity is what the stale-task checks compare.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle; FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        public UUID getUniqueId() { return handle.getUUID(); } public String getName() { return handle.getName().getString(); } public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Online means the server's player list still holds this exact handle and its network
         * connection is open.
         */
        public boolean isOnline() { return server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle); } public void sendMessage(String message) { VersionBridge.send(handle, message); }
        /**
         * isOp uses the same permission-level check as console senders, through the player's own
         * command source.
         */
        public void kickPlayer(String message) { handle.connection.disconnect(VersionBridge.text(message)); } public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); }
        public boolean hasPermission(String permission) { return VersionBridge.permission(handle.createCommandSourceStack(), permission); }
        public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
