/*
 * Connects the login core to the server: it creates the core at startup, keeps a wrapper for each
 * player's current ServerPlayer object, and forwards join, quit, respawn, tick and command calls
 * into the core. Static hooks read the shared static instance so other code can ask whether a
 * player is still unauthenticated and should have chat or commands cancelled. When the instance or
 * core is absent, most hooks treat the player as blocked. Work that messages a player or runs a
 * core command is queued with server.execute and first rechecks that the same handle is still
 * registered and online.
 */
package com.garvinor.simplelogin.adapters.v26_1;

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
     * Set by the constructor and read by the static hooks without locking.
     */
    public static volatile FmlLogin instance;
    /**
     * The value is replaced on respawn, so comparing a wrapper's handle with == tells whether it
     * still refers to the live ServerPlayer.
     */
    private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private SimpleLogin core;

    /**
     * Unlike blocked, this returns false when there is no instance or the player was never
     * registered.
     */
    public static boolean restrictedConnection(ServerPlayer player) { var mod=instance; return mod!=null&&mod.players.containsKey(player.getUUID())&&blocked(player); }
    /**
     * Non-player entities are never blocked; a player is blocked unless the core reports it
     * authenticated, and a missing instance or core counts as blocked.
     */
    public static boolean blocked(Entity entity) { if(!(entity instanceof ServerPlayer)) return false; var mod=instance; return mod==null||mod.core==null||!mod.core.authenticated(entity.getUUID()); }
    /**
     * With a core, chat is cancelled only if the player is blocked and "block-chat-before-login"
     * (default true) is set; without one, cancellation follows blocked alone. The warning is
     * queued and sent only if the registered wrapper still holds this same player object and it is
     * online.
     */
    public static boolean blockedChat(ServerPlayer player) { var mod=instance; boolean cancel=blocked(player)&&(mod==null||mod.core==null||mod.core.getConfig().getBoolean("block-chat-before-login",true)); if(cancel&&mod!=null&&mod.core!=null) mod.server.execute(()->{var p=mod.players.get(player.getUUID());if(p!=null&&p.handle==player&&p.isOnline())p.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));}); return cancel; }
    public FmlLogin() { instance=this; }
    /**
     * A core construction failure is rethrown so startup stops instead of running with no core;
     * core data lives under config/SimpleLogin.
     */
    public void start(MinecraftServer s, Path config, String loader) { server=s; try{core=new SimpleLogin(config.resolve("SimpleLogin"),this);}catch(Exception e){throw new IllegalStateException("SimpleLogin failed closed during startup",e);} new ModrinthUpdateChecker(core.getLogger(),"1.17.0",s.getServerVersion(),loader).check(); }
    /**
     * The finally block nulls the core and clears players even if close throws, so the hooks fall
     * back to blocking; a second call does nothing.
     */
    public void stop() { if(core!=null){try{core.close();}catch(Exception e){throw new IllegalStateException("SimpleLogin database shutdown failed",e);}finally{core=null;players.clear();}} }
    public void tick() { if(core!=null)core.tick(); }
    /**
     * Requires start to have run; the wrapper is stored before core.join so the map already holds
     * the player.
     */
    public void join(ServerPlayer handle) { FmlPlayer player=new FmlPlayer(handle); players.put(handle.getUUID(),player); core.join(player); }
    /**
     * A logout for a handle that is no longer the stored one, such as a pre-respawn object, is
     * ignored.
     */
    public void quit(ServerPlayer handle) { FmlPlayer current=players.get(handle.getUUID()); if(current!=null&&current.handle==handle){core.quit(handle.getUUID());players.remove(handle.getUUID());} }
    /**
     * Respawn yields a new ServerPlayer object, so the wrapper is replaced and the core rebound,
     * which keeps the handle checks in quit and queued tasks valid.
     */
    public void respawn(ServerPlayer handle) { FmlPlayer next=new FmlPlayer(handle); players.put(handle.getUUID(),next); core.rebind(next); }

    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each command is registered bare, passing "", and with a greedy argument carrying the
        // rest of the line.
        for(String command:SimpleLogin.COMMANDS) dispatcher.register(Commands.literal(command).executes(ctx->execute(ctx.getSource(),command,""))
            .then(Commands.argument("arguments",StringArgumentType.greedyString()).executes(ctx->execute(ctx.getSource(),command,StringArgumentType.getString(ctx,"arguments")))));
    }

    /**
     * A player source maps to its registered wrapper, or null if none, and then nothing runs;
     * other sources get an anonymous Sender. It always returns 1.
     */
    private int execute(CommandSourceStack source, String command, String args) {
        Sender sender = source.getEntity() instanceof ServerPlayer ? players.get(source.getEntity().getUUID()) : new Sender(){
            public void sendMessage(String m){ VersionBridge.send(source,m); }
            public boolean isOp(){ return VersionBridge.op(source); }
            public boolean hasPermission(String p){ return VersionBridge.permission(source,p); }
        };
        // An empty string is mapped to an empty array because "".split(" ") gives one empty
        // element; "a  b" splits to ["a","","b"].
        if(sender!=null&&core!=null) core.execute(sender,command,args.isEmpty()?new String[0]:args.split(" "));
        return 1;
    }

    public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
        // The label is the first word, lowercased, so "Login pw" checks "login".
        String label=raw.split(" ",-1)[0].toLowerCase(Locale.ROOT); return SimpleLogin.COMMANDS.contains(label)&&interceptCommand(player,raw);
    }

    public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
        // A leading slash is stripped; true means reject, and with no core every command is
        // rejected.
        if(raw.startsWith("/")) raw=raw.substring(1); var mod=instance; if(mod==null||mod.core==null) return true;
        if(mod.core.allowCommand(player.getUUID(),raw)) return false; interceptCommand(player,raw); return true;
    }

    /**
     * Returns true when the caller should cancel. Owned commands are always taken over, even when
     * allowed, so they run through core.execute; other allowed commands return false.
     */
    public static boolean interceptCommand(ServerPlayer player, String raw) {
        var mod=instance; if(mod==null||mod.core==null) return true;
        String[] parts=raw.split(" ",-1); String name=parts[0].toLowerCase(Locale.ROOT); boolean owned=SimpleLogin.COMMANDS.contains(name);
        // Handling is deferred to the server thread and skipped if the player has left or been replaced meanwhile
        if(!owned&&mod.core.allowCommand(player.getUUID(),raw)) return false; mod.server.execute(()->{
            var p=mod.players.get(player.getUUID()); if(p==null||p.handle!=player||!p.isOnline())return;
            // Permission is checked again when the task runs. An owned command gets the words
            // after its label, so "login pw" runs "login" with ["pw"]; split with -1 keeps
            // trailing empty words.
            if(!mod.core.allowCommand(player.getUUID(),raw)) p.sendMessage(mod.core.getConfig().getString("message.must_login")); else if(owned)mod.core.execute(p,name,parts.length>1?Arrays.copyOfRange(parts,1,parts.length):new String[0]); }); return true;
    }

    public Player findPlayer(UUID id) { return players.get(id); }
    /**
     * An exact case-insensitive match returns at once; otherwise the shortest name with the given
     * prefix wins, so "al" picks "Alex" over "Alice2". It returns null if none match.
     */
    public Player findPlayer(String name) { FmlPlayer best=null; for(var p:players.values()){if(p.getName().equalsIgnoreCase(name))return p;if(p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))&&(best==null||p.getName().length()<best.getName().length()))best=p;} return best; }

    private final class FmlPlayer implements Player {
        final ServerPlayer handle; FmlPlayer(ServerPlayer handle){this.handle=handle;}
        @Override public UUID getUniqueId(){return handle.getUUID();} @Override public String getName(){return handle.getName().getString();}
        @Override public String ip(){return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString();}
        /**
         * Online only while the player list's entry for this UUID is this same object and its
         * connection is open.
         */
        @Override public boolean isOnline(){return server.getPlayerList().getPlayer(getUniqueId())==handle&&VersionBridge.connected(handle);}
        @Override public void sendMessage(String message){VersionBridge.send(handle,message);} @Override public void kickPlayer(String message){handle.connection.disconnect(VersionBridge.text(message));}
        @Override public boolean isOp(){return VersionBridge.op(handle.createCommandSourceStack());} @Override public boolean hasPermission(String permission){return VersionBridge.permission(handle.createCommandSourceStack(),permission);}
        @Override public void restrict(boolean restricted,boolean blindness){VersionBridge.restrict(handle,restricted,blindness);}
    }
}
