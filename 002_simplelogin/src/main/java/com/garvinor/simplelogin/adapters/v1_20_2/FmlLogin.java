/*
 * Adapts a SimpleLogin core to a Forge server. It keeps a map from player UUID to a wrapper around
 * the current ServerPlayer handle, builds the core in start and drops it in stop, and forwards
 * joins, quits, respawns, ticks and commands to the core. Outside hooks use the static methods,
 * which read the instance field set by the constructor, to ask whether a player is blocked or to
 * have a command intercepted; when the instance or core is absent, the player is treated as
 * blocked. Work that messages a player or runs a command is queued onto the server thread, and it
 * first checks that the same handle is still mapped and online.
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
     * Set by each constructor call, so the most recently constructed FmlLogin is the one the
     * static hooks consult.
     */
    public static volatile FmlLogin instance;
    /**
     * Keyed by player UUID; join and respawn replace the wrapper, and queued tasks and quit
     * compare its handle by reference to tell whether a ServerPlayer object is still the current
     * one.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    /**
     * Null before start and after stop; blocked and the command hooks treat a null core as
     * blocking everything.
     */
    private SimpleLogin core;

    public static boolean restrictedConnection(ServerPlayer player) {
        // True only when the current instance tracks this UUID and the player is not
        // authenticated; unlike blocked, a missing instance yields false here.
        return instance != null && instance.players.containsKey(player.m_20148_()) && blocked(player);
    }

    public static boolean blocked(Entity entity) {
        // Entities that are not ServerPlayer are never blocked.
        if (!(entity instanceof ServerPlayer)) {
            return false;
        }
        var mod = instance;
        // Blocks when there is no instance, no core, or the core does not report this UUID as
        // authenticated.
        return mod == null
                || mod.core == null
                || !mod.core.authenticated(entity.m_20148_());
    }

    public static boolean blockedChat(ServerPlayer player) {
        // Chat from a blocked player is denied unless the config sets block-chat-before-login to
        // false (its default is true); with no instance or core, chat is denied without reading
        // any config.
        boolean denied = blocked(player) && (instance == null || instance.core == null
                || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        var mod = instance;
        // Without a core there is no message to send, so the notice is skipped while the chat is
        // still denied.
        if (denied && mod != null && mod.core != null) {
            // Notify on the server thread, only if the same player is still connected
            mod.server.execute(() -> {
                var current = mod.players.get(player.m_20148_());
                // Reference equality on handle rejects a wrapper that now belongs to a different
                // ServerPlayer object with the same UUID.
                if (current != null && current.handle == player && current.isOnline()) {
                    current.sendMessage(
                            mod.core.getConfig().getString("message.must_login_chat"));
                }
            });
        }
        return denied;
    }

    public FmlLogin() {
        // Publishing here lets the static hooks see this object before start; until start runs,
        // they still block because core is null.
        instance = this;
    }

    /**
     * join, quit and respawn call core without a null check, so they rely on start having
     * succeeded first.
     */
    public void start(MinecraftServer s, Path config, String loader) {
        server = s;
        try {
            core = new SimpleLogin(
                    config.resolve("SimpleLogin"),
                    this
            );
        } catch (Exception e) {
            // Any failure to build the core aborts startup with this exception, and core stays
            // unset.
            throw new IllegalStateException("SimpleLogin failed closed during startup", e);
        }
        // The update check receives the core's logger, a fixed version string, the value of
        // s.m_129786_() and the loader name passed in.
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.m_129786_(), loader).check();
    }

    public void stop() {
        if (core == null) {
            return;
        }
        try {
            core.close();
        } catch (Exception e) {
            throw new IllegalStateException("SimpleLogin database shutdown failed", e);
        } finally {
            // The finally block clears core and players even when close throws, so the static
            // hooks block afterwards and no stale wrappers remain; the failure is still rethrown,
            // wrapped.
            core = null;
            players.clear();
        }
    }

    public void tick() {
        if (core != null) {
            core.tick();
        }
    }

    public void join(ServerPlayer handle) {
        var player = new FmlPlayer(handle);
        // put replaces any earlier wrapper for this UUID, so a late quit for the old handle is
        // ignored by quit's reference check.
        players.put(handle.m_20148_(), player);
        core.join(player);
    }

    public void quit(ServerPlayer handle) {
        var current = players.get(handle.m_20148_());
        // Ignore a quit for a handle that has already been replaced
        if (current == null || current.handle != handle) {
            return;
        }
        // The core is told about the quit before the map entry is removed.
        core.quit(handle.m_20148_());
        players.remove(handle.m_20148_());
    }

    public void respawn(ServerPlayer handle) {
        // The respawned handle gets a fresh wrapper in both the map and the core, so later
        // reference comparisons match it.
        var next = new FmlPlayer(handle);
        players.put(handle.m_20148_(), next);
        core.rebind(next);
    }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each label is registered in two forms: bare, which runs with an empty argument string,
        // and with one greedy string argument that captures the rest of the line.
        for (var label : SimpleLogin.COMMANDS) {
            dispatcher.register(Commands.m_82127_(label).executes(ctx -> execute(ctx.getSource(), label, ""))
                    .then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
                            .executes(ctx -> execute(ctx.getSource(), label, StringArgumentType.getString(ctx, "arguments"))))
            );
        }
    }

    private int execute(CommandSourceStack source, String command, String args) {
        // A player source is looked up in the map, so an untracked player yields null and nothing
        // runs; any other source gets an anonymous Sender that replies through the command source.
        var sender = source.m_81373_() instanceof ServerPlayer player
                ? players.get(player.m_20148_())
                : new Sender() {
                    @Override
                    public void sendMessage(String message) {
                        VersionBridge.send(source, message);
                    }

                    @Override
                    public boolean isOp() {
                        return VersionBridge.op(source);
                    }

                    @Override
                    public boolean hasPermission(String permission) {
                        return VersionBridge.permission(source, permission);
                    }
                };
        if (sender != null && core != null) {
            // Splitting on single spaces turns "a  b" into [a, "", b]; an empty string gives no
            // arguments rather than one empty argument.
            core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        }
        // Reports 1 to Brigadier whether or not the core ran.
        return 1;
    }

    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        // Only the first space-separated token, lowercased in the root locale, is matched; the raw
        // line goes to interceptCommand unchanged.
        var label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        // Commands the core does not own return false here without any further check.
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        // A single leading slash is dropped so that the core sees the bare command text.
        if (raw.startsWith("/")) {
            raw = raw.substring(1);
        }
        var mod = instance;
        if (mod == null || mod.core == null) {
            // With no instance or core, every command is rejected.
            return true;
        }
        if (mod.core.allowCommand(player.m_20148_(), raw)) {
            return false;
        }
        // This path always rejects; interceptCommand is called only to queue its server-thread
        // handling, and its return value is not used.
        interceptCommand(player, raw);
        return true;
    }

    /**
     * Returns false only for a command the core does not own and allowCommand permits, which then
     * runs normally; every other case returns true and defers to a server-thread task. That task
     * requires the same wrapper to be current and online, asks allowCommand again, then either
     * sends message.must_login or, for an owned command, runs it with the tokens after the name,
     * for example "login a b" gives name login and args [a, b].
     */
    public static boolean interceptCommand(ServerPlayer player, String raw) {
        var mod = instance;
        if (mod == null || mod.core == null) {
            return true;
        }
        // Limit -1 keeps trailing empty tokens, so "login pw " yields [login, pw, ""].
        var parts = raw.split(" ", -1);
        var name = parts[0].toLowerCase(Locale.ROOT);
        var owned = SimpleLogin.COMMANDS.contains(name);
        if (!owned && mod.core.allowCommand(player.m_20148_(), raw)) {
            return false;
        }
        mod.server.execute(() -> {
            var current = mod.players.get(player.m_20148_());
            if (current == null || current.handle != player || !current.isOnline()) {
                return;
            }
            // The check is repeated inside the task, so the decision uses the core's state at the
            // moment the task runs.
            if (!mod.core.allowCommand(player.m_20148_(), raw)) {
                current.sendMessage(mod.core.getConfig().getString("message.must_login"));
            } else if (owned) {
                mod.core.execute(
                        current,
                        name,
                        parts.length > 1
                                ? Arrays.copyOfRange(parts, 1, parts.length)
                                : new String[0]
                );
            }
        });
        return true;
    }

    @Override
    public Player findPlayer(UUID id) {
        // Returns null for a UUID that is not currently tracked.
        return players.get(id);
    }

    @Override
    public Player findPlayer(String name) {
        // An exact case-insensitive match is returned at once, even if a prefix match was seen
        // earlier. Example: for "ste", the names Steve and Stephanie give Steve (5 < 9); on equal
        // lengths the first one in the map's iteration order is kept.
        FmlPlayer best = null;
        for (var player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            // Otherwise prefer the shortest name starting with the given prefix
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
                    && (best == null || player.getName().length() < best.getName().length())) {
                best = player;
            }
        }
        return best;
    }

    private final class FmlPlayer implements Player {
        /**
         * The ServerPlayer this wrapper was built for; queued tasks and quit compare it by
         * reference to detect replacement.
         */
        final ServerPlayer handle;

        FmlPlayer(ServerPlayer handle) {
            this.handle = handle;
        }

        @Override
        public UUID getUniqueId() {
            return handle.m_20148_();
        }

        @Override
        public String getName() {
            return handle.m_7755_().getString();
        }

        @Override
        public String ip() {
            // An InetSocketAddress gives the bare host address string; any other kind of address
            // falls back to its toString.
            return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString();
        }

        @Override
        public boolean isOnline() {
            // Online only when server.m_6846_().m_11259_ for this UUID returns this very handle
            // and VersionBridge.connected is true.
            return FmlLogin.this.server.m_6846_().m_11259_(getUniqueId()) == handle
                    && VersionBridge.connected(handle);
        }

        @Override
        public void sendMessage(String message) {
            VersionBridge.send(handle, message);
        }

        @Override
        public void kickPlayer(String message) {
            // The kick message goes through VersionBridge.text, so § codes in it are applied as
            // styles.
            handle.f_8906_.m_294716_(VersionBridge.text(message));
        }

        @Override
        public boolean isOp() {
            return VersionBridge.op(handle.m_20203_());
        }

        @Override
        public boolean hasPermission(String permission) {
            return VersionBridge.permission(handle.m_20203_(), permission);
        }

        @Override
        public void restrict(boolean restricted, boolean blindness) {
            VersionBridge.restrict(handle, restricted, blindness);
        }
    }
}
