/*
 * Links the SimpleLogin core to a running server: it keeps one wrapper per player UUID in players,
 * forwards start, join, respawn, quit, tick and stop to the core, and registers the core's
 * commands with the dispatcher. Static helpers let hooks ask, through the instance set by the
 * constructor, whether a player is blocked and whether a command may run. A missing instance or
 * core makes blocked true for every server player and makes rejectGameplayCommand reject every
 * command. Core work for intercepted commands and chat reminders is queued on the server thread
 * and skipped when that player's wrapper is stale or offline.
 */
package com.garvinor.simplelogin.adapters.v1_20_1;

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
    /**
     * One wrapper per player UUID; join and respawn replace entries, and the stored handle is
     * compared by identity to spot calls about an older player object.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    /**
     * True only when an adapter exists, the player has a wrapper and blocked holds; with no
     * instance it is false even though blocked would be true.
     */
    public static boolean restrictedConnection(ServerPlayer player) {
        return instance != null && instance.players.containsKey(player.m_20148_()) && blocked(player);
    }

    /**
     * Non-players are never blocked; a server player counts as blocked whenever the adapter or
     * core is missing, so the check fails closed before start and after stop.
     */
    public static boolean blocked(Entity entity) {
        if (!(entity instanceof ServerPlayer)) {
            return false;
        }
        FmlLogin mod = instance;
        return mod == null || mod.core == null || !mod.core.authenticated(entity.m_20148_());
    }

    public static boolean blockedChat(ServerPlayer player) {
        boolean denied = blocked(player) && (instance == null || instance.core == null
                || instance.core.getConfig().getBoolean("block-chat-before-login", true));
        FmlLogin mod = instance;
        if (denied && mod != null && mod.core != null) {
            // Queued on the server thread and sent only if the wrapper still holds this same
            // handle and is online, so a player who left or respawned meanwhile gets nothing.
            mod.server.execute(() -> {
                FmlPlayer current = mod.players.get(player.m_20148_());
                if (current != null && current.handle == player && current.isOnline()) {
                    current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
                }
            });
        }
        return denied;
    }

    public FmlLogin() {
        instance = this;
    }

    public void start(MinecraftServer minecraftServer, Path config, String loader) {
        server = minecraftServer;
        try {
            // A construction failure ends start with an exception rather than returning with core
            // still null.
            core = new SimpleLogin(config.resolve("SimpleLogin"), this);
        } catch (Exception e) {
            throw new IllegalStateException("SimpleLogin failed closed during startup", e);
        }
        new ModrinthUpdateChecker(core.getLogger(), "1.17.0", minecraftServer.m_7630_(), loader).check();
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

    /**
     * Requires start to have run first, since core is used here without a null check.
     */
    public void join(ServerPlayer handle) {
        FmlPlayer player = new FmlPlayer(handle);
        players.put(handle.m_20148_(), player);
        core.join(player);
    }

    public void quit(ServerPlayer handle) {
        FmlPlayer current = players.get(handle.m_20148_());
        // A quit for a handle that is not the stored one, such as the old player object after
        // respawn, is ignored so the live entry survives.
        if (current != null && current.handle == handle) {
            core.quit(handle.m_20148_());
            players.remove(handle.m_20148_());
        }
    }

    public void respawn(ServerPlayer handle) {
        FmlPlayer next = new FmlPlayer(handle);
        players.put(handle.m_20148_(), next);
        core.rebind(next);
    }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String command : SimpleLogin.COMMANDS) {
            // Each command runs either bare, with an empty argument string, or with one greedy
            // string named arguments that takes the rest of the line.
            dispatcher.register(
                    Commands.m_82127_(command)
                            .executes(ctx -> execute(ctx.getSource(), command, ""))
                            .then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
                                    .executes(ctx -> execute(ctx.getSource(), command,
                                            StringArgumentType.getString(ctx, "arguments")))));
        }
    }

    private int execute(CommandSourceStack source, String command, String args) {
        // A player source uses its wrapper, so a player without one gets a null sender and nothing
        // runs; every other source is answered through VersionBridge.
        Sender sender = source.m_81373_() instanceof ServerPlayer
                ? players.get(source.m_81373_().m_20148_())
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
            // Arguments split on single spaces, so "a  b" gives a, an empty string and b. The
            // method returns 1 whether or not the core ran.
            core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
        }
        return 1;
    }

    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        // The label is the first token, lowercased: "Login pw" gives login; labels outside
        // COMMANDS return false without calling interceptCommand.
        String label = raw.split(" ", -1)[0].toLowerCase(java.util.Locale.ROOT);
        return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
    }

    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        // One leading slash is dropped, so "/spawn" and "spawn" are checked alike; with no adapter
        // or core every command is rejected.
        if (raw.startsWith("/")) {
            raw = raw.substring(1);
        }
        FmlLogin mod = instance;
        if (mod != null && mod.core != null) {
            if (mod.core.allowCommand(player.m_20148_(), raw)) {
                return false;
            }
            interceptCommand(player, raw);
            return true;
        }
        return true;
    }

    public static boolean interceptCommand(ServerPlayer player, String raw) {
        FmlLogin mod = instance;
        if (mod != null && mod.core != null) {
            // Limit -1 keeps trailing empties: "login a " gives login, a and an empty last
            // argument; only the name is lowercased, arguments keep their case.
            String[] parts = raw.split(" ", -1);
            String name = parts[0].toLowerCase(java.util.Locale.ROOT);
            boolean owned = SimpleLogin.COMMANDS.contains(name);
            // A command the core allows and does not own passes through with false; an owned
            // command always makes this return true.
            if (!owned && mod.core.allowCommand(player.m_20148_(), raw)) {
                return false;
            }
            // On the server thread permission is checked again, and nothing happens if the wrapper
            // no longer matches this handle or is offline.
            mod.server.execute(() -> {
                FmlPlayer current = mod.players.get(player.m_20148_());
                if (current == null || current.handle != player || !current.isOnline()) {
                    return;
                }
                if (!mod.core.allowCommand(player.m_20148_(), raw)) {
                    current.sendMessage(mod.core.getConfig().getString("message.must_login"));
                } else if (owned) {
                    mod.core.execute(current, name, parts.length > 1
                            ? java.util.Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
                }
            });
            return true;
        }
        return true;
    }

    @Override
    public Player findPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public Player findPlayer(String name) {
        // An exact case-insensitive match returns at once; otherwise the shortest name starting
        // with the query wins, so "Al" picks Alex over Alice, and an empty query matches every
        // name.
        FmlPlayer best = null;
        for (FmlPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
            if (player.getName().toLowerCase(java.util.Locale.ROOT)
                            .startsWith(name.toLowerCase(java.util.Locale.ROOT))
                    && (best == null || player.getName().length() < best.getName().length())) {
                best = player;
            }
        }
        return best;
    }

    private final class FmlPlayer implements Player {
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
            // Any address other than an InetSocketAddress, such as the in-memory one of an
            // integrated server's host, is given as its text.
            return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString();
        }

        @Override
        public boolean isOnline() {
            // True only when the m_6846_().m_11259_ lookup by UUID returns this very handle and
            // VersionBridge.connected agrees, so a wrapper for a replaced player object reads as
            // offline.
            return server.m_6846_().m_11259_(getUniqueId()) == handle && VersionBridge.connected(handle);
        }

        @Override
        public void sendMessage(String message) {
            VersionBridge.send(handle, message);
        }

        @Override
        public void kickPlayer(String message) {
            handle.f_8906_.m_9942_(VersionBridge.text(message));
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
