/*
 * Connects a Minecraft server to the SimpleLogin core. It keeps a map from player UUID to a
 * wrapper around the live ServerPlayer, and feeds join, quit, respawn, tick and command events
 * into the core. Static checks, reached through the single instance field, decide whether a
 * player's actions, chat or commands are held back until the core reports the UUID authenticated;
 * a missing instance or core counts as not authenticated. start must run before join, quit or
 * respawn, which call the core without a null check. Messages and command runs are posted to the
 * server thread, and each posted task first confirms the same ServerPlayer is still mapped and
 * online.
 */
package com.garvinor.simplelogin.adapters.v26_2;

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
     * Set by the constructor; volatile so static hooks on any thread read the latest adapter.
     */
    public static volatile FmlLogin instance;
    /**
     * Concurrent because the static hooks read it outside the event handlers; respawn swaps in a
     * wrapper for the new ServerPlayer, and later checks compare handles by identity to spot an
     * outdated wrapper.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    /**
     * Null before start and after stop; every static check treats that as not authenticated.
     */
    private SimpleLogin core;

    /**
     * Unlike blocked, an untracked player or a missing adapter gives false here, so only mapped,
     * unauthenticated players are restricted.
     */
    public static boolean restrictedConnection(ServerPlayer p) {
        return instance != null && instance.players.containsKey(p.getUUID()) && blocked(p);
    }

    /**
     * Non-player entities are never blocked; for players a missing adapter or core still blocks.
     */
    public static boolean blocked(Entity entity) {
        if (!(entity instanceof ServerPlayer)) {
            return false;
        } else {
            FmlLogin mod = instance;
            return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID());
        }
    }

    /**
     * Blocks when the player is unauthenticated and "block-chat-before-login" is true (default
     * true); without an adapter or core the result is just blocked(p), with no notice sent.
     */
    public static boolean blockedChat(ServerPlayer p) {
        boolean block = blocked(p) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        if (block && mod != null && mod.core != null) {
            // Notify on the server thread, and only if the same player is still connected
            mod.server.execute(() -> {
                FmlPlayer current = mod.players.get(p.getUUID());
                if (current != null && current.handle == p && current.isOnline()) {
                    current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
                }

            });
        }

        return block;
    }

    /**
     * Publishes this adapter for the static hooks; a later construction replaces it.
     */
    public FmlLogin() {
        instance = this;
    }

    /**
     * The core keeps its data under a "SimpleLogin" folder in dir; any failure is rethrown, so
     * startup fails rather than running on with core null.
     */
    public void start(MinecraftServer s, Path dir, String loader) {
        this.server = s;

        try {
            this.core = new SimpleLogin(dir.resolve("SimpleLogin"), this);
        } catch (Exception e) {
            throw new IllegalStateException("SimpleLogin failed closed during startup", e);
        }

        (new ModrinthUpdateChecker(this.core.getLogger(), "1.17.0", s.getServerVersion(), loader)).check();
    }

    /**
     * core and players are cleared in finally even when close throws, so later checks treat
     * everyone as blocked.
     */
    public void stop() {
        if (this.core != null) {
            try {
                this.core.close();
            } catch (Exception e) {
                throw new IllegalStateException("SimpleLogin database shutdown failed", e);
            } finally {
                this.core = null;
                this.players.clear();
            }
        }

    }

    public void tick() {
        if (this.core != null) {
            this.core.tick();
        }

    }

    /**
     * The wrapper is mapped before core.join, so a findPlayer call made during join already finds
     * it.
     */
    public void join(ServerPlayer p) {
        FmlPlayer player = new FmlPlayer(p);
        this.players.put(p.getUUID(), player);
        this.core.join(player);
    }

    /**
     * A quit for an older ServerPlayer, after a newer one has joined with the same UUID, leaves
     * the newer entry alone.
     */
    public void quit(ServerPlayer p) {
        FmlPlayer current = this.players.get(p.getUUID());
        if (current != null && current.handle == p) {
            this.core.quit(p.getUUID());
            this.players.remove(p.getUUID());
        }

    }

    public void respawn(ServerPlayer p) {
        FmlPlayer next = new FmlPlayer(p);
        this.players.put(p.getUUID(), next);
        this.core.rebind(next);
    }

    /**
     * Each label is registered bare and with a greedy argument that takes the rest of the line as
     * one string, which execute then splits.
     */
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String command : SimpleLogin.COMMANDS) {
            dispatcher.register(Commands.literal(command).executes((ctx) -> {
                return this.execute(ctx.getSource(), command, "");
            }).then(Commands.argument("arguments", StringArgumentType.greedyString()).executes((ctx) -> {
                return this.execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments"));
            })));
        }

    }

    /**
     * Player sources use their mapped wrapper, while any other source gets a Sender answering
     * through VersionBridge; an unmapped player or missing core runs nothing. Brigadier always
     * gets 1. Splitting on single spaces keeps empty tokens, e.g. "a  b" gives ["a", "", "b"].
     */
    private int execute(CommandSourceStack s, String command, String args) {
        Sender sender = s.getEntity() instanceof ServerPlayer ? this.players.get(s.getEntity().getUUID()) : new Sender() {
            @Override
            public void sendMessage(String message) {
                VersionBridge.send(s, message);
            }

            @Override
            public boolean isOp() {
                return VersionBridge.op(s);
            }

            @Override
            public boolean hasPermission(String permission) {
                return VersionBridge.permission(s, permission);
            }
        };
        if (sender != null && this.core != null) {
            // "".split(" ") would give one empty argument, so no arguments become an empty array.
            this.core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        }

        return 1;
    }

    /**
     * The label is the first space-delimited token, lowercased, e.g. "Login pw" gives "login";
     * only the core's own commands are intercepted.
     */
    public static boolean interceptPrivateCommand(ServerPlayer p, String raw) {
        String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(p, raw);
    }

    /**
     * Returns true to reject. One leading slash is stripped before the core's check, and a missing
     * adapter or core rejects everything.
     */
    public static boolean rejectGameplayCommand(ServerPlayer p, String raw) {
        if (raw.startsWith("/")) {
            raw = raw.substring(1);
        }

        FmlLogin mod = instance;
        if (mod != null && mod.core != null) {
            if (mod.core.allowCommand(p.getUUID(), raw)) {
                return false;
            } else {
                interceptCommand(p, raw);
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns false only for a foreign command the core allows, letting normal handling go on. Own
     * commands are always taken over and run on the server thread; the -1 limit keeps trailing
     * empty tokens, e.g. "login pw " gives arguments ["pw", ""]. allowCommand is asked again
     * inside the task, so the outcome reflects the state when it runs.
     */
    public static boolean interceptCommand(ServerPlayer p, String raw) {
        FmlLogin mod = instance;
        if (mod != null && mod.core != null) {
            String[] parts = raw.split(" ", -1);
            String name = parts[0].toLowerCase(Locale.ROOT);
            boolean owned = SimpleLogin.COMMANDS.contains(name);
            if (!owned && mod.core.allowCommand(p.getUUID(), raw)) {
                return false;
            } else {
                // Own commands and denials are handled later on the server thread
                mod.server.execute(() -> {
                    FmlPlayer current = mod.players.get(p.getUUID());
                    if (current != null && current.handle == p && current.isOnline()) {
                        if (!mod.core.allowCommand(p.getUUID(), raw)) {
                            current.sendMessage(mod.core.getConfig().getString("message.must_login"));
                        } else if (owned) {
                            mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
                        }
                    }

                });
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public Player findPlayer(UUID id) {
        return this.players.get(id);
    }

    /**
     * An exact case-insensitive match wins at once; otherwise the shortest name with the query as
     * a prefix, e.g. "al" among "Alexander" and "Alex2" picks "Alex2". An empty query matches
     * every name, and among equal lengths the first in map iteration order is kept.
     */
    @Override
    public Player findPlayer(String name) {
        FmlPlayer best = null;

        for (FmlPlayer p : this.players.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }

            // Otherwise prefer the shortest name starting with the given prefix
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (best == null || p.getName().length() < best.getName().length())) {
                best = p;
            }
        }

        return best;
    }

    /**
     * Wraps one ServerPlayer object; the handle's identity is what the adapter compares.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle;

        FmlPlayer(ServerPlayer p) {
            this.handle = p;
        }

        @Override
        public UUID getUniqueId() {
            return this.handle.getUUID();
        }

        @Override
        public String getName() {
            return this.handle.getName().getString();
        }

        @Override
        public String ip() {
            // Any address other than an InetSocketAddress, such as the in-memory one of an
            // integrated server's host, is given as its text.
            return VersionBridge.address(this.handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(this.handle).toString();
        }

        /**
         * A wrapper made before a respawn fails the first test, because the player list then holds
         * the new ServerPlayer.
         */
        @Override
        public boolean isOnline() {
            return FmlLogin.this.server.getPlayerList().getPlayer(this.getUniqueId()) == this.handle && VersionBridge.connected(this.handle);
        }

        @Override
        public void sendMessage(String message) {
            VersionBridge.send(this.handle, message);
        }

        /**
         * Kick text goes through legacy formatting-code parsing.
         */
        @Override
        public void kickPlayer(String message) {
            this.handle.connection.disconnect(VersionBridge.text(message));
        }

        @Override
        public boolean isOp() {
            return VersionBridge.op(this.handle.createCommandSourceStack());
        }

        @Override
        public boolean hasPermission(String permission) {
            return VersionBridge.permission(this.handle.createCommandSourceStack(), permission);
        }

        @Override
        public void restrict(boolean restricted, boolean blindness) {
            VersionBridge.restrict(this.handle, restricted, blindness);
        }
    }
}
