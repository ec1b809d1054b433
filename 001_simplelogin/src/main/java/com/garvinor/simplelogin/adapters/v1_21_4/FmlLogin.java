/*
 * Connects the SimpleLogin core to a NeoForge server: lifecycle calls from LoaderEntrypoint start
 * and stop the core, and join, quit and respawn keep a UUID-to-wrapper map in step with the live
 * ServerPlayer objects. The static hooks read the shared instance and deny chat, commands or
 * connections for unauthenticated players. When the mod or core is absent they fail closed. Work
 * that touches players is queued onto the server thread with server.execute. Each queued task
 * re-checks that the wrapper still holds the same handle and is online before acting.
 */
package com.garvinor.simplelogin.adapters.v1_21_4;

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
     * Set by the constructor; static hooks read it once into a local so a concurrent stop cannot
     * change it between checks.
     */
    public static volatile FmlLogin instance;
    /**
     * Holds one wrapper per UUID; join and respawn replace it, and quit removes it only for the
     * matching handle.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    /**
     * Only players already tracked by join or respawn count; an untracked player returns false
     * here.
     */
    public static boolean restrictedConnection(ServerPlayer player) {
        return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player);
    }

    public static boolean blocked(Entity entity) {
        if (!(entity instanceof ServerPlayer)) return false;
        FmlLogin mod = instance;
        // Non-players are never blocked; a player is blocked whenever the mod or core is missing
        // or the core does not report the UUID as authenticated.
        return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID());
    }

    public static boolean blockedChat(ServerPlayer player) {
        // With no core the config cannot be read, so chat stays denied; otherwise the config flag
        // decides, defaulting to true.
        boolean denied = blocked(player) && (instance == null || instance.core == null ||
                instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        if (denied && mod != null && mod.core != null) {
            // The warning is sent later on the server thread and skipped if the player has since
            // quit or respawned into a new handle.
            mod.server.execute(() -> {
                FmlPlayer current = mod.players.get(player.getUUID());
                if (current != null && current.handle == player && current.isOnline())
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
        // Startup failure is rethrown so the server does not run with a null core, which would
        // leave every player blocked.
        try { core = new SimpleLogin(config.resolve("SimpleLogin"), this); }
        catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.getServerVersion(), loader).check();
    }
    public void stop() {
        if (core != null) {
            try { core.close(); }
            catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); }
            finally { core = null; players.clear(); }
        }
    }
    public void tick() { if (core != null) core.tick(); }
    public void join(ServerPlayer handle) {
        FmlPlayer player = new FmlPlayer(handle);
        // The wrapper goes into the map before the core sees it, so lookups made from then on find
        // it.
        players.put(handle.getUUID(), player); core.join(player);
    }
    public void quit(ServerPlayer handle) {
        FmlPlayer current = players.get(handle.getUUID());
        // Identity check: after a respawn the map holds a newer handle, so a logout carrying an
        // older one is ignored.
        if (current != null && current.handle == handle) {
            core.quit(handle.getUUID()); players.remove(handle.getUUID());
        }
    }
    /**
     * Respawn gives a new ServerPlayer object, so the wrapper is replaced and the core rebound to
     * it.
     */
    public void respawn(ServerPlayer handle) { var next = new FmlPlayer(handle); players.put(handle.getUUID(), next); core.rebind(next); }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String command : SimpleLogin.COMMANDS)
            dispatcher.register(Commands.literal(command)
                .executes(ctx -> execute(ctx.getSource(), command, ""))
                .then(Commands.argument("arguments", StringArgumentType.greedyString())
                    .executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
    }

    private int execute(CommandSourceStack source, String command, String args) {
        // A player source uses its tracked wrapper, or null if untracked, which runs nothing; any
        // other source gets a one-off Sender backed by VersionBridge.
        Sender sender = source.getEntity() instanceof ServerPlayer ? players.get(source.getEntity().getUUID()) : new Sender() {
            public void sendMessage(String message) { VersionBridge.send(source, message); }
            public boolean isOp() { return VersionBridge.op(source); }
            public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
        };
        if (sender != null && core != null)
            core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        // Always reports success to Brigadier; the core sends its own replies.
        return 1;
    }

    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        // Only the label is used here, lower-cased, so "Login pw" is matched as "login"; other
        // commands return false and pass through.
        String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        if (raw.startsWith("/")) raw = raw.substring(1);
        FmlLogin mod = instance;
        // Returns true to reject the command; with no running core every command is rejected.
        if (mod == null || mod.core == null) return true;
        if (mod.core.allowCommand(player.getUUID(), raw)) return false;
        interceptCommand(player, raw);
        return true;
    }

    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        // The -1 limit keeps trailing empties, so "login secret" gives name "login" with args
        // ["secret"], and "login " gives args [""].
        String[] parts = raw.split(" ", -1);
        String name = parts[0].toLowerCase(Locale.ROOT);
        boolean owned = SimpleLogin.COMMANDS.contains(name);
        // Foreign commands the core allows pass through untouched; owned ones are always taken
        // over and run below.
        if (!owned && mod.core.allowCommand(player.getUUID(), raw)) return false;
        mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.getUUID());
            if (current == null || current.handle != player || !current.isOnline()) return;
            // Permission is re-checked on the server thread, and a disallowed command only gets
            // the must_login message, even an owned one.
            if (!mod.core.allowCommand(player.getUUID(), raw))
                current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            else if (owned)
                mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
        });
        return true;
    }

    public Player findPlayer(UUID id) { return players.get(id); }
    /**
     * An exact case-insensitive name wins at once; otherwise the shortest name starting with the
     * text is returned, so "ste" picks "Steve" over "Stephanie", and an empty string matches every
     * name.
     */
    public Player findPlayer(String name) {
        FmlPlayer best = null;
        for (FmlPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)))
                if (best == null || player.getName().length() < best.getName().length()) best = player;
        }
        return best;
    }

    private final class FmlPlayer implements Player {
        final ServerPlayer handle;
        FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        public UUID getUniqueId() { return handle.getUUID(); }
        public String getName() { return handle.getName().getString(); }
        /**
         * Socket addresses give the bare host string; any other address type falls back to its
         * toString.
         */
        public String ip() { return VersionBridge.address(handle) instanceof java.net.InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Online only while the player list still maps this UUID to this exact handle and its
         * connection is open.
         */
        public boolean isOnline() {
            return server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle);
        }
        public void sendMessage(String message) { VersionBridge.send(handle, message); }
        public void kickPlayer(String message) { handle.connection.disconnect(VersionBridge.text(message)); }
        public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); }
        public boolean hasPermission(String permission) { return VersionBridge.permission(handle.createCommandSourceStack(), permission); }
        public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
    }
}
