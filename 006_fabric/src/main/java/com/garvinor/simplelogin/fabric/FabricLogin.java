/*
 * Connects the SimpleLogin core to a Fabric dedicated server. At server start it builds the core,
 * then forwards ticks, joins, disconnects and respawns to it, and keeps a map from each player's
 * UUID to a wrapper around that player's current handle. Static checks such as blocked,
 * blockedChat and the command interceptors reach state through the volatile instance and deny when
 * the mod or core is absent. Work that touches a player later is queued on the server thread and
 * first rechecks that the stored wrapper still holds the same handle and is online. Registered
 * commands and intercepted chat commands both end in core.execute.
 */
package com.garvinor.simplelogin.fabric;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.garvinor.simplelogin.ModrinthUpdateChecker;
import com.garvinor.simplelogin.Platform;
import com.garvinor.simplelogin.Player;
import com.garvinor.simplelogin.Sender;
import com.garvinor.simplelogin.SimpleLogin;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class FabricLogin implements DedicatedServerModInitializer, Platform {
    /**
     * Set in onInitializeServer; the static hooks copy it into a local first, so one call works
     * with a single value.
     */
    public static volatile FabricLogin instance;
    /**
     * Keyed by UUID, so a respawn or rejoin overwrites the entry; wrappers are compared by handle
     * identity to tell a stale player from the current one.
     */
    private final Map<UUID, FabricPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    /**
     * Null before SERVER_STARTING and after SERVER_STOPPING; the static checks treat a null core
     * as not logged in.
     */
    private SimpleLogin core;

    /**
     * True only for a player already in the map who is also blocked, so a player whose join has
     * not been recorded yet is not restricted here.
     */
    public static boolean restrictedConnection(class_3222 player) {
        return instance != null && instance.players.containsKey(player.method_5667()) && blocked(player);
    }

    /**
     * Anything that is not a class_3222 passes; for one that is, the result is blocked unless a
     * running core reports its UUID authenticated, so a missing mod or core blocks every player.
     */
    public static boolean blocked(class_1297 e) {
        if (!(e instanceof class_3222)) return false;
        FabricLogin mod = instance;
        return mod == null || mod.core == null || !mod.core.authenticated(e.method_5667());
    }

    /**
     * Chat is denied for a blocked player when the core is missing or block-chat-before-login is
     * true, which it defaults to.
     */
    public static boolean blockedChat(class_3222 player) {
        boolean denied = blocked(player) && (instance == null || instance.core == null
                || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FabricLogin mod = instance;
        // The notice is sent later on the server thread, and only if the same handle is still
        // stored and online; with no core, chat stays denied but no notice goes out.
        if (denied && mod != null && mod.core != null)
            mod.server.execute(() -> {
                FabricPlayer current = mod.players.get(player.method_5667());
                if (current != null && current.handle == player && current.isOnline())
                    current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
            });
        return denied;
    }

    @Override
    public void onInitializeServer() {
        // The instance is published before anything is registered, so the hooks installed below
        // can reach it.
        instance = this;
        VersionBridge.registerCommands(this::registerCommands);
        ServerLifecycleEvents.SERVER_STARTING.register(s -> {
            server = s;
            // Any failure while building the core stops server start instead of running with no
            // login checks.
            try {
                core = new SimpleLogin(FabricLoader.getInstance().getConfigDir().resolve("SimpleLogin"), this);
            } catch (Exception e) {
                throw new IllegalStateException(
                        "SimpleLogin could not initialize; refusing to run without authentication", e);
            }
            new ModrinthUpdateChecker(core.getLogger(), "1.16.7", s.method_3827()).check();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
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
        });
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // Ticks before start or after stop are ignored.
            if (core != null) core.tick();
        });
        ServerPlayConnectionEvents.JOIN.register((h, ps, s) -> {
            // The wrapper is stored before core.join, so the core's lookups by UUID find the
            // player during join.
            FabricPlayer player = new FabricPlayer(h.field_14140);
            players.put(h.field_14140.method_5667(), player);
            core.join(player);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            FabricPlayer current = players.get(h.field_14140.method_5667());
            // Acts only when the stored wrapper holds this exact handle, so a disconnect for a
            // handle that has already been replaced leaves the newer entry and the core's state
            // alone.
            if (current != null && current.handle == h.field_14140) {
                core.quit(h.field_14140.method_5667());
                players.remove(h.field_14140.method_5667());
            }
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((previous, replacement, alive) -> {
            FabricPlayer current = players.get(previous.method_5667());
            // Only a respawn of the tracked handle is followed: a new wrapper for the replacement
            // overwrites the entry under the same UUID, and core.rebind moves the core's state
            // onto it.
            if (current != null && current.handle == previous) {
                FabricPlayer next = new FabricPlayer(replacement);
                players.put(replacement.method_5667(), next);
                core.rebind(next);
            }
        });
        // Each interaction callback returns class_1269.field_5814 for a blocked player and
        // class_1269.field_5811 otherwise.
        AttackBlockCallback.EVENT.register((p, w, h, pos, face) -> blocked(p) ? class_1269.field_5814 : class_1269.field_5811);
        AttackEntityCallback.EVENT.register((p, w, h, e, hit) -> blocked(p) ? class_1269.field_5814 : class_1269.field_5811);
        UseBlockCallback.EVENT.register((p, w, h, hit) -> blocked(p) ? class_1269.field_5814 : class_1269.field_5811);
        UseEntityCallback.EVENT.register((p, w, h, e, hit) -> blocked(p) ? class_1269.field_5814 : class_1269.field_5811);
        VersionBridge.registerItemRestriction();
    }

    /**
     * Each name in SimpleLogin.COMMANDS gets two forms: the bare command runs with an empty
     * argument string, and a greedy arguments node passes the rest of the line as one string.
     */
    private void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        for (String command : SimpleLogin.COMMANDS)
            dispatcher.register(class_2170.method_9247(command).executes(ctx -> execute(ctx.getSource(), command, ""))
                    .then(class_2170.method_9244("arguments", StringArgumentType.greedyString())
                            .executes(ctx -> execute(ctx.getSource(), command,
                                    StringArgumentType.getString(ctx, "arguments")))));
    }

    private int execute(class_2168 source, String command, String args) {
        // A player source is looked up in the map, and an untracked player yields null, which
        // makes the call do nothing; any other source gets an anonymous Sender that replies
        // through the command source.
        Sender sender = source.method_9228() instanceof class_3222
                ? players.get(source.method_9228().method_5667())
                : new Sender() {
            public void sendMessage(String s) {
                VersionBridge.send(source, s);
            }

            public boolean isOp() {
                return VersionBridge.op(source);
            }

            public boolean hasPermission(String p) {
                return VersionBridge.permission(source, p);
            }
        };
        // Arguments are split on single spaces, so "a  b" gives ["a", "", "b"]; an empty string
        // gives a zero-length array instead of [""].
        if (sender != null && core != null)
            core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        // Returns 1 whether or not the core ran the command.
        return 1;
    }

    /**
     * Only the first word, lowercased in the root locale, is matched, so "CMD x" counts as cmd;
     * commands the core does not own return false untouched.
     */
    public static boolean interceptPrivateCommand(class_3222 player, String raw) {
        String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    /**
     * A leading slash is stripped, so "/spawn" and "spawn" are checked alike.
     */
    public static boolean rejectGameplayCommand(class_3222 player, String raw) {
        if (raw.startsWith("/")) raw = raw.substring(1);
        FabricLogin mod = instance;
        if (mod != null && mod.core != null) {
            // An allowed command returns false and runs normally; any other is passed to
            // interceptCommand, and returning true rejects it.
            if (mod.core.allowCommand(player.method_5667(), raw)) return false;
            interceptCommand(player, raw);
            return true;
        }
        // With no mod or core, every command is rejected.
        return true;
    }

    public static boolean interceptCommand(class_3222 player, String raw) {
        FabricLogin mod = instance;
        if (mod != null && mod.core != null) {
            // A limit of -1 keeps trailing empty parts, so "cmd pw " splits into ["cmd", "pw",
            // ""].
            String[] parts = raw.split(" ", -1);
            String name = parts[0].toLowerCase(Locale.ROOT);
            boolean owned = SimpleLogin.COMMANDS.contains(name);
            // Own commands and disallowed ones are handled on the server thread instead of the vanilla dispatcher
            if (owned || !mod.core.allowCommand(player.method_5667(), raw)) {
                mod.server.execute(() -> {
                    FabricPlayer current = mod.players.get(player.method_5667());
                    // The task may run after the player left or respawned, so it stops unless the
                    // same handle is still stored and online.
                    if (current == null || current.handle != player || !current.isOnline()) return;
                    // allowCommand is checked again when the task runs, because the login state
                    // can change between queuing and running.
                    if (!mod.core.allowCommand(player.method_5667(), raw))
                        current.sendMessage(mod.core.getConfig().getString("message.must_login"));
                    else if (owned)
                        mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
                });
                // True tells the caller to drop the original command; only allowed commands the
                // core does not own return false.
                return true;
            }
            return false;
        }
        // With no mod or core, the command is always consumed.
        return true;
    }

    @Override
    public Player findPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Player findPlayer(String name) {
        // An exact case-insensitive match returns at once; otherwise the shortest name starting
        // with the given text wins, so "ste" among "Steve" and "Stephanie" picks "Steve"; on equal
        // lengths the first in map order stays, and null means no match.
        FabricPlayer best = null;
        for (FabricPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
                    && (best == null || player.getName().length() < best.getName().length())) best = player;
        }
        return best;
    }

    /**
     * Wraps one player handle; a respawn creates a new wrapper instead of changing this one, so
     * handle identity shows which wrapper is current.
     */
    private final class FabricPlayer implements Player {
        final class_3222 handle;

        FabricPlayer(class_3222 handle) {
            this.handle = handle;
        }

        @Override
        public UUID getUniqueId() {
            return handle.method_5667();
        }

        @Override
        public String getName() {
            return handle.method_5477().getString();
        }

        @Override
        public String ip() {
            // Casts the connection address to InetSocketAddress and returns its numeric host
            // string.
            return ((InetSocketAddress) VersionBridge.address(handle)).getAddress().getHostAddress();
        }

        @Override
        public boolean isOnline() {
            // Online only if the server's lookup for this UUID returns this very handle and the
            // connection still reports connected, so a wrapper left over from a respawn or rejoin
            // reads as offline.
            return server.method_3760().method_14602(getUniqueId()) == handle
                    && VersionBridge.connected(handle);
        }

        @Override
        public void sendMessage(String message) {
            VersionBridge.send(handle, message);
        }

        @Override
        public void kickPlayer(String message) {
            // The message goes through VersionBridge.text, so section-sign codes are styled in the
            // kick text.
            handle.field_13987.method_14367(VersionBridge.text(message));
        }

        @Override
        public boolean isOp() {
            // Uses the handle's command source, the same check that non-player senders get in
            // execute.
            return VersionBridge.op(handle.method_5671());
        }

        @Override
        public boolean hasPermission(String permission) {
            // Also goes through the handle's command source, with op status as the fallback in
            // VersionBridge.permission.
            return VersionBridge.permission(handle.method_5671(), permission);
        }

        @Override
        public void restrict(boolean restricted, boolean blindness) {
            VersionBridge.restrict(handle, restricted, blindness);
        }
    }
}
