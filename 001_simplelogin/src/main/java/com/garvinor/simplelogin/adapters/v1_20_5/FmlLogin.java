/*
 * Connects the NeoForge server to the SimpleLogin core. Lifecycle and player events come in
 * through start, join, quit, respawn, tick and stop, and each online ServerPlayer is wrapped in an
 * FmlPlayer kept in a UUID-keyed map that the core reaches through findPlayer. The static checks
 * read the shared volatile instance and treat a missing instance or core as not authenticated, so
 * they deny. Work that touches a player is queued with server.execute and first re-checks that the
 * same handle is still mapped and online. start must run before join, quit or respawn, since those
 * call core without a null check.
 */
package com.garvinor.simplelogin.adapters.v1_20_5;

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

/** Fail-closed NeoForge lifecycle bridge: players stay blocked while the core is unavailable. */
public final class FmlLogin implements Platform {
    /**
     * Set by the constructor so the static hooks can reach the live adapter; volatile so a thread
     * other than the constructing one sees the write.
     */
    public static volatile FmlLogin instance;
    /**
     * Keyed by player UUID; respawn replaces the entry with a wrapper around the new handle, and
     * stop clears it.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    /**
     * True only for players registered through join or respawn who are still blocked; players
     * absent from the map are not restricted here.
     */
    public static boolean restrictedConnection(ServerPlayer player) {
        return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player);
    }

    /**
     * Non-players are never blocked. For a ServerPlayer, a null instance or core counts as
     * blocked, so checks fail closed before start and after stop; the instance is read once into a
     * local so the null check and the use see the same object.
     */
    public static boolean blocked(Entity entity) {
        if (!(entity instanceof ServerPlayer)) return false;
        FmlLogin mod = instance;
        return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID());
    }

    /**
     * Denied when the player is blocked and either the core is absent or block-chat-before-login
     * is on, which defaults to true.
     */
    public static boolean blockedChat(ServerPlayer player) {
        boolean denied = blocked(player) && (instance == null || instance.core == null
                || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        // The reminder runs on the server thread and only if the map still holds this exact handle
        // and it is online, so a player who left or was replaced meanwhile gets nothing.
        if (denied && mod != null && mod.core != null) mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.getUUID());
            if (current != null && current.handle == player && current.isOnline()) current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
        });
        return denied;
    }

    public FmlLogin() {
        instance = this;
    }

    /**
     * A core construction failure is rethrown wrapped in IllegalStateException, and the update
     * check is then skipped.
     */
    public void start(MinecraftServer s, Path config, String loader) {
        server = s;
        try {
            core = new SimpleLogin(config.resolve("SimpleLogin"), this);
        } catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.getServerVersion(), loader).check();
    }

    public void stop() {
        if (core == null) return;
        // The finally block clears core and the player map even when close throws, so later static
        // checks see a null core and block.
        try { core.close(); } catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); } finally { core = null; players.clear(); }
    }

    public void tick() { if (core != null) core.tick(); }

    /**
     * The wrapper is mapped before core.join so findPlayer already returns it while the core
     * handles the join.
     */
    public void join(ServerPlayer handle) {
        FmlPlayer player = new FmlPlayer(handle);
        players.put(handle.getUUID(), player);
        core.join(player);
    }

    public void quit(ServerPlayer handle) {
        FmlPlayer current = players.get(handle.getUUID());
        // The identity check ignores a logout for a handle that is no longer the mapped one, so a
        // stale event cannot remove the current player's entry.
        if (current != null && current.handle == handle) {
            core.quit(handle.getUUID());
            players.remove(handle.getUUID());
        }
    }

    /**
     * The core rebinds to the new wrapper so later handle identity checks match the respawned
     * entity.
     */
    public void respawn(ServerPlayer handle) {
        FmlPlayer next = new FmlPlayer(handle);
        players.put(handle.getUUID(), next);
        core.rebind(next);
    }

    public void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        // Each label gets two forms: one with no arguments, which passes an empty string, and one
        // whose greedy string holds the rest of the line.
        for (String label : SimpleLogin.COMMANDS) d.register(Commands.literal(label)
                .executes(ctx -> execute(ctx.getSource(), label, ""))
                .then(Commands.argument("arguments", StringArgumentType.greedyString())
                        .executes(ctx -> execute(ctx.getSource(), label, StringArgumentType.getString(ctx, "arguments")))));
    }

    /**
     * Player sources are looked up in the map, so an unmapped player yields null and the command
     * is ignored; other sources such as the console get an anonymous Sender routed through
     * VersionBridge. Empty raw gives an empty array, otherwise it is split on spaces, so 'a b'
     * gives [a, b]. Always returns 1.
     */
    private int execute(CommandSourceStack source, String label, String raw) {
        Sender sender = source.getEntity() instanceof ServerPlayer ? players.get(source.getEntity().getUUID()) : new Sender() {
            public void sendMessage(String m) { VersionBridge.send(source, m); }
            public boolean isOp() { return VersionBridge.op(source); }
            public boolean hasPermission(String p) { return VersionBridge.permission(source, p); }
        };
        if (sender != null && core != null) core.execute(sender, label, raw.isEmpty() ? new String[0] : raw.split(" "));
        return 1;
    }

    /**
     * The first space-separated word is lower-cased before the lookup, so 'LOGIN pw' is checked as
     * 'login'.
     */
    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        return SimpleLogin.COMMANDS.contains(raw.split(" ", -1)[0].toLowerCase(Locale.ROOT)) && interceptCommand(player, raw);
    }

    /**
     * Strips one leading slash, then lets the command run (false) only if the core allows it; with
     * no core it is rejected. A rejected command goes through interceptCommand, so the player gets
     * the login message or a private command runs.
     */
    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        if (raw.startsWith("/")) raw = raw.substring(1);
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        if (mod.core.allowCommand(player.getUUID(), raw)) return false;
        interceptCommand(player, raw);
        return true;
    }

    /**
     * Returns false only for an allowed command outside COMMANDS; every other case returns true
     * and defers to the server thread, where the player is re-checked and then told to log in or
     * has the private command run with the words after the label. Example: 'login a b' gives label
     * login and args [a, b]; the -1 limit keeps trailing empty parts, so 'login ' gives args [''].
     */
    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance;
        if (mod == null || mod.core == null) return true;
        String[] parts = raw.split(" ", -1);
        String label = parts[0].toLowerCase(Locale.ROOT);
        boolean privateCommand = SimpleLogin.COMMANDS.contains(label);
        if (!privateCommand && mod.core.allowCommand(player.getUUID(), raw)) return false;
        mod.server.execute(() -> {
            FmlPlayer current = mod.players.get(player.getUUID());
            if (current == null || current.handle != player || !current.isOnline()) return;
            if (!mod.core.allowCommand(player.getUUID(), raw)) current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            else if (privateCommand) mod.core.execute(current, label, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
        });
        return true;
    }

    public Player findPlayer(UUID id) { return players.get(id); }

    /**
     * An exact case-insensitive match is returned at once; otherwise the shortest name starting
     * with the given prefix wins, or null. Example: for 'al' with Alice and Alfred online, Alice
     * (5 letters) beats Alfred (6).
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
     * Wraps one ServerPlayer handle, whose identity is what the deferred checks compare against
     * the map.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;
        FmlPlayer(ServerPlayer handle) { this.handle = handle; }
        public UUID getUniqueId() { return handle.getUUID(); }
        public String getName() { return handle.getName().getString(); }
        /**
         * For an InetSocketAddress this gives the host address without the port; other address
         * types fall back to toString.
         */
        public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Online only while the server's player list maps this UUID to this same handle and its
         * connection is still open.
         */
        public boolean isOnline() { return FmlLogin.this.server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle); }
        public void sendMessage(String message) { VersionBridge.send(handle, message); }
        public void kickPlayer(String reason) { handle.connection.disconnect(VersionBridge.text(reason)); }
        public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); }
        public boolean hasPermission(String node) { return VersionBridge.permission(handle.createCommandSourceStack(), node); }
        public void restrict(boolean enabled, boolean blindness) { VersionBridge.restrict(handle, enabled, blindness); }
    }
}
