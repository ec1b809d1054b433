/*
 * Connects the SimpleLogin core to a NeoForge server. Loader lifecycle calls create and close the
 * core, and join, quit and respawn events keep a UUID-keyed map of FmlPlayer wrappers that the
 * core talks to. Static hooks read the shared instance field to decide whether a player is still
 * blocked, and most of them treat a missing instance or core as blocked. Player work from chat and
 * command hooks is deferred with server.execute, and each deferred task first checks that the map
 * still holds a wrapper for the same ServerPlayer and that it is online. start must run before
 * join, which calls the core directly.
 */
package com.garvinor.simplelogin.adapters.v1_20_4;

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
     * Set by the constructor, so the most recently constructed adapter is the one the static hooks
     * see.
     */
    public static volatile FmlLogin instance;
    /**
     * Respawn replaces the entry with a wrapper for the new ServerPlayer, and quit removes it only
     * while the entry still wraps the leaving object.
     */
    private final Map<UUID,FmlPlayer> players=new ConcurrentHashMap<>();
    private MinecraftServer server; private SimpleLogin core;
    /**
     * Unlike blocked, this is false when there is no instance, and it is true only for a player
     * that has a registered wrapper.
     */
    public static boolean restrictedConnection(ServerPlayer p){ return instance!=null&&instance.players.containsKey(p.getUUID())&&blocked(p); }
    /**
     * Non-player entities are never blocked; a player stays blocked until the core reports its
     * UUID authenticated, including while no core exists.
     */
    public static boolean blocked(Entity entity){ if(!(entity instanceof ServerPlayer))return false; FmlLogin m=instance; return m==null||m.core==null||!m.core.authenticated(entity.getUUID()); }
    /**
     * With no core the config is not read and chat is blocked; the notice is sent later on the
     * server thread, and only if the wrapper still wraps p.
     */
    public static boolean blockedChat(ServerPlayer p){ boolean b=blocked(p)&&(instance==null||instance.core==null||instance.core.getConfig().getBoolean("block-chat-before-login",true)); FmlLogin m=instance; if(b&&m!=null&&m.core!=null) m.server.execute(()->{FmlPlayer q=m.players.get(p.getUUID()); if(q!=null&&q.handle==p&&q.isOnline())q.sendMessage(m.core.getConfig().getString("message.must_login_chat"));}); return b; }

    public FmlLogin(){instance=this;}
    /**
     * Any failure building the core is rethrown as IllegalStateException, so the update check
     * never runs without a core.
     */
    public void start(MinecraftServer s,Path dir,String loader){server=s; try{core=new SimpleLogin(dir.resolve("SimpleLogin"),this);}catch(Exception e){throw new IllegalStateException("SimpleLogin failed closed during startup",e);} new ModrinthUpdateChecker(core.getLogger(),"1.17.0",s.getServerVersion(),loader).check();}
    /**
     * The finally block nulls core and empties the map even when close throws, after which blocked
     * reports every player as blocked.
     */
    public void stop(){ if(core!=null){ try{core.close();}catch(Exception e){throw new IllegalStateException("SimpleLogin database shutdown failed",e);}finally{core=null;players.clear();}} }
    public void tick(){ if(core!=null)core.tick(); }
    public void join(ServerPlayer p){FmlPlayer q=new FmlPlayer(p);players.put(p.getUUID(),q);core.join(q);}
    /**
     * The handle identity check ignores a quit for a ServerPlayer that an earlier respawn has
     * already replaced.
     */
    public void quit(ServerPlayer p){FmlPlayer q=players.get(p.getUUID());if(q!=null&&q.handle==p){core.quit(p.getUUID());players.remove(p.getUUID());}}
    public void respawn(ServerPlayer p){FmlPlayer q=new FmlPlayer(p);players.put(p.getUUID(),q);core.rebind(q);}

    /**
     * Each label is registered bare, which passes "", and with a greedy argument: "/login a b"
     * gives label "login" and argument "a b".
     */
    public void registerCommands(CommandDispatcher<CommandSourceStack> d){for(String label:SimpleLogin.COMMANDS)d.register(Commands.literal(label).executes(c->execute(c.getSource(),label,"")).then(Commands.argument("arguments",StringArgumentType.greedyString()).executes(c->execute(c.getSource(),label,StringArgumentType.getString(c,"arguments")))));}
    /**
     * A player without a wrapper runs nothing. Other sources get an anonymous Sender. Splitting "a
     * b" yields ["a","","b"], and the result is always 1.
     */
    private int execute(CommandSourceStack s,String label,String argument){Sender sender=s.getEntity() instanceof ServerPlayer p?players.get(p.getUUID()):new Sender(){public void sendMessage(String m){VersionBridge.send(s,m);}public boolean isOp(){return VersionBridge.op(s);}public boolean hasPermission(String p){return VersionBridge.permission(s,p);}}; if(sender!=null&&core!=null)core.execute(sender,label,argument.isEmpty()?new String[0]:argument.split(" ")); return 1;}

    /**
     * Only the first word is checked, case-insensitively; other commands return false untouched.
     */
    public static boolean interceptPrivateCommand(ServerPlayer p,String m){String l=m.split(" ",-1)[0].toLowerCase(Locale.ROOT); return SimpleLogin.COMMANDS.contains(l)&&interceptCommand(p,m);}
    /**
     * true means reject. The leading slash is stripped first, and rejected commands still go
     * through interceptCommand so the player gets a reply.
     */
    public static boolean rejectGameplayCommand(ServerPlayer p,String m){ if(m.startsWith("/"))m=m.substring(1); FmlLogin inst=instance; if(inst==null||inst.core==null)return true; if(inst.core.allowCommand(p.getUUID(),m))return false; interceptCommand(p,m); return true; }
    /**
     * Returns false only for another plugin's command the core allows. Own commands are always
     * consumed, then rechecked on the server thread; "login pw " runs with ["pw",""].
     */
    public static boolean interceptCommand(ServerPlayer p,String m){FmlLogin inst=instance;if(inst==null||inst.core==null)return true;String[]parts=m.split(" ",-1);String l=parts[0].toLowerCase(Locale.ROOT);boolean own=SimpleLogin.COMMANDS.contains(l);if(!own&&inst.core.allowCommand(p.getUUID(),m))return false;inst.server.execute(()->{FmlPlayer q=inst.players.get(p.getUUID());if(q!=null&&q.handle==p&&q.isOnline()){if(!inst.core.allowCommand(p.getUUID(),m))q.sendMessage(inst.core.getConfig().getString("message.must_login"));else if(own)inst.core.execute(q,l,parts.length>1?Arrays.copyOfRange(parts,1,parts.length):new String[0]);}});return true;}
    /**
     * An exact case-insensitive name returns at once; otherwise the shortest name with the prefix
     * wins, so "ste" picks Steve over Stephanie.
     */
    public Player findPlayer(UUID u){return players.get(u);} public Player findPlayer(String n){FmlPlayer best=null;for(FmlPlayer p:players.values()){if(p.getName().equalsIgnoreCase(n))return p;if(p.getName().toLowerCase(Locale.ROOT).startsWith(n.toLowerCase(Locale.ROOT))&&(best==null||p.getName().length()<best.getName().length()))best=p;}return best;}

    private final class FmlPlayer implements Player{final ServerPlayer handle;FmlPlayer(ServerPlayer p){handle=p;}
        /**
         * Non-inet addresses fall back to toString; online needs the player list to map the UUID
         * to this same handle and an open connection.
         */
        public UUID getUniqueId(){return handle.getUUID();} public String getName(){return handle.getName().getString();} public String ip(){return VersionBridge.address(handle) instanceof InetSocketAddress inet?inet.getAddress().getHostAddress():VersionBridge.address(handle).toString();} public boolean isOnline(){return server.getPlayerList().getPlayer(getUniqueId())==handle&&VersionBridge.connected(handle);}
        /**
         * isOp means permission level 1 or higher.
         */
        public void sendMessage(String m){VersionBridge.send(handle,m);} public void kickPlayer(String m){handle.connection.disconnect(VersionBridge.text(m));} public boolean isOp(){return VersionBridge.op(handle.createCommandSourceStack());} public boolean hasPermission(String p){return VersionBridge.permission(handle.createCommandSourceStack(),p);}
        public void restrict(boolean on,boolean blindness){VersionBridge.restrict(handle,on,blindness);}
    }
}
