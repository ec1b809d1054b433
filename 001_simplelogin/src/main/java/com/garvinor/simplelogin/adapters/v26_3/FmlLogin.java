/*
 * Adapts the shared SimpleLogin core to a NeoForge server by wrapping each ServerPlayer in a
 * Player object kept in a UUID-keyed map and forwarding start, stop, ticks, joins, quits, respawns
 * and commands to the core. Static hooks let event handlers ask whether a player may chat, act or
 * run a command, reading the single instance stored by the constructor. Replies are queued onto
 * the server thread with server.execute, and each queued task first checks that the stored wrapper
 * still holds the same online ServerPlayer. start must run before join, quit or respawn, since
 * those use core without a null check.
 */
package com.garvinor.simplelogin.adapters.v26_3;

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
    public static volatile FmlLogin instance;
    /**
     * join and respawn replace the entry with a wrapper for the new ServerPlayer object, which is
     * what the handle == p identity checks compare against.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;
    /**
     * Returns true only for a tracked player who is also blocked, so a player not yet joined or
     * already quit is never restricted here, unlike blocked, which is true whenever the core is
     * absent.
     */
    public static boolean restrictedConnection(ServerPlayer player){return instance!=null && instance.players.containsKey(player.getUUID())&& blocked(player);}
    // Fails closed: without a running core every player counts as blocked.
    public static boolean blocked(Entity e){if(!(e instanceof ServerPlayer))return false;var mod=instance;return mod==null||mod.core==null||!mod.core.authenticated(e.getUUID());}
    /**
     * Chat is blocked when the player is unauthenticated and block-chat-before-login is on
     * (default true), or whenever the core is absent; the must_login_chat reply is sent only when
     * a core exists, later on the server thread, and only if the stored wrapper still holds this
     * exact online player.
     */
    public static boolean blockedChat(ServerPlayer p){var blocked=blocked(p)&&(instance==null||instance.core==null||instance.core.getConfig().getBoolean("block-chat-before-login",true));var mod=instance;if(blocked&&mod!=null&&mod.core!=null)mod.server.execute(()->{var player=mod.players.get(p.getUUID());if(player!=null&&player.handle==p&&player.isOnline())player.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));});return blocked;}

    public FmlLogin() { instance = this; }

    /**
     * A failed core construction is rethrown as IllegalStateException, so startup aborts instead
     * of continuing with core left null.
     */
    public void start(MinecraftServer server, Path configDir, String loader) {
        this.server = server;
        try { core = new SimpleLogin(configDir.resolve("SimpleLogin"), this); }
        catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
        new ModrinthUpdateChecker(core.getLogger(),"1.17.0",server.getServerVersion(),loader).check();
    }

    /**
     * The finally block nulls core and clears the map even when close throws, so afterwards
     * blocked treats every player as blocked.
     */
    public void stop() { if (core != null) try { core.close(); } catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); } finally { core = null; players.clear(); } }
    public void tick() { if (core != null) core.tick(); }
    public void join(ServerPlayer p) { var fp = new FmlPlayer(p); players.put(p.getUUID(), fp); core.join(fp); }
    // Only the current handle may end the session, so a stale logout does not drop a newer one.
    public void quit(ServerPlayer p) { var fp = players.get(p.getUUID()); if (fp != null && fp.handle == p) { core.quit(p.getUUID()); players.remove(p.getUUID()); } }
    /**
     * Respawning yields a new ServerPlayer object, so the wrapper is swapped and the core is told
     * through rebind instead of join.
     */
    public void respawn(ServerPlayer p){var fp=new FmlPlayer(p);players.put(p.getUUID(),fp);core.rebind(fp);}

    /**
     * Each core command is registered in two forms: bare, passing an empty argument string, and
     * with a greedy string that takes the rest of the line.
     */
    public void registerCommands(CommandDispatcher<CommandSourceStack> d) {
        for (String name : SimpleLogin.COMMANDS) {
            d.register(Commands.literal(name).executes(c -> execute(c.getSource(), name, ""))
                .then(Commands.argument("arguments", StringArgumentType.greedyString()).executes(c -> execute(c.getSource(), name, StringArgumentType.getString(c, "arguments")))));
        }
    }
    /**
     * A player source must already be in the map or sender is null and the command is dropped;
     * other sources get an anonymous Sender routed through VersionBridge. Arguments are split on
     * single spaces, so "a  b" gives ["a", "", "b"]. Brigadier always receives 1.
     */
    private int execute(CommandSourceStack source, String name, String args) {
        Sender sender = source.getEntity() instanceof ServerPlayer sp ? players.get(sp.getUUID())
            : new Sender() { public void sendMessage(String m){VersionBridge.send(source,m);} public boolean isOp(){return VersionBridge.op(source);} public boolean hasPermission(String p){return VersionBridge.permission(source,p);} };
        if (sender != null && core != null) core.execute(sender, name, args.isEmpty() ? new String[0] : args.split(" "));
        return 1;
    }

    /**
     * Only lines whose first word, lowercased, is a core command are handed to interceptCommand;
     * for example "Login secret" matches "login", while any other command returns false here.
     */
    public static boolean interceptPrivateCommand(ServerPlayer p, String command) {
        var parts = command.split(" ", -1);
        return SimpleLogin.COMMANDS.contains(parts[0].toLowerCase(Locale.ROOT)) && interceptCommand(p, command);
    }
    /**
     * One leading slash is stripped. With no core everything is rejected; allowed commands return
     * false; otherwise interceptCommand queues the must_login reply and true is returned whatever
     * it yields.
     */
    public static boolean rejectGameplayCommand(ServerPlayer p, String command){
        if(command.startsWith("/")) command=command.substring(1); var mod=instance;
        if(mod==null||mod.core==null) return true; if(mod.core.allowCommand(p.getUUID(),command)) return false; interceptCommand(p,command); return true;
    }

    // Returns true when the command is swallowed; the actual handling is deferred to the server thread.
    public static boolean interceptCommand(ServerPlayer p, String command) { var mod=instance; if(mod==null||mod.core==null) return true; var parts=command.split(" ", -1); var name=parts[0].toLowerCase(Locale.ROOT); var owned=SimpleLogin.COMMANDS.contains(name); if(!owned&&mod.core.allowCommand(p.getUUID(),command)) return false; mod.server.execute(()->{var fp=mod.players.get(p.getUUID()); if(fp==null||fp.handle!=p||!fp.isOnline()) return; if(!mod.core.allowCommand(p.getUUID(),command)) fp.sendMessage(mod.core.getConfig().getString("message.must_login")); else if(owned) mod.core.execute(fp, name, parts.length>1?Arrays.copyOfRange(parts,1,parts.length):new String[0]);}); return true; }

    public Player findPlayer(UUID id) { return players.get(id); }
    // Exact name match wins; otherwise the shortest name with the given prefix.
    public Player findPlayer(String name) { FmlPlayer best = null; for (var p : players.values()) { if (p.getName().equalsIgnoreCase(name)) return p; if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (best == null || p.getName().length() < best.getName().length())) best = p; } return best; }

    /**
     * Wraps one ServerPlayer object; being an inner class, it reads server in isOnline.
     */
    private final class FmlPlayer implements Player {
        final ServerPlayer handle; FmlPlayer(ServerPlayer h) { handle = h; }
        public UUID getUniqueId() { return handle.getUUID(); } public String getName() { return handle.getName().getString(); } public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
        /**
         * Online means the player list still maps this UUID to this exact object and its network
         * connection is open.
         */
        public boolean isOnline() { return server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle); }
        public void sendMessage(String m) { VersionBridge.send(handle, m); }
        public void kickPlayer(String reason) { handle.connection.disconnect(VersionBridge.text(reason)); }
        public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); }
        public boolean hasPermission(String p) { return VersionBridge.permission(handle.createCommandSourceStack(), p); }
        public void restrict(boolean on, boolean blind) { VersionBridge.restrict(handle,on,blind); }
    }
}
