/*
 * Connects server players, commands and chat to a SimpleLogin core that decides who is
 * authenticated. The loader calls start, tick, join, quit, respawn and stop on the instance, which
 * keeps one FmlPlayer wrapper per UUID in a concurrent map. Static hooks reach the instance
 * through a volatile field and treat a missing instance or core as not logged in. Replies to
 * players are queued on the server thread, where the wrapper is looked up again and used only if
 * it still holds the same online ServerPlayer.
 */
package com.garvinor.simplelogin.adapters.v1_21_1;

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
    private final Map<UUID,FmlPlayer> players=new ConcurrentHashMap<>();
    private MinecraftServer server; private SimpleLogin core;
    public static boolean restrictedConnection(ServerPlayer p){return instance!=null&&instance.players.containsKey(p.getUUID())&&blocked(p);}
    /**
     * Non-player entities are never blocked. A player is blocked when the instance or core is
     * missing, or when the core does not report the UUID as authenticated.
     */
    public static boolean blocked(Entity e){if(!(e instanceof ServerPlayer))return false;FmlLogin m=instance;return m==null||m.core==null||!m.core.authenticated(e.getUUID());}
    /**
     * Chat is cancelled for a blocked player when the config option is true (its default) or when
     * there is no core to ask. The warning is sent later and only if the stored wrapper still
     * holds this exact player and that player is online.
     */
    public static boolean blockedChat(ServerPlayer p){boolean cancel=blocked(p)&&(instance==null||instance.core==null||instance.core.getConfig().getBoolean("block-chat-before-login",true));FmlLogin m=instance;if(cancel&&m!=null&&m.core!=null)m.server.execute(()->{FmlPlayer fp=m.players.get(p.getUUID());if(fp!=null&&fp.handle==p&&fp.isOnline())fp.sendMessage(m.core.getConfig().getString("message.must_login_chat"));});return cancel;}
    public FmlLogin(){instance=this;}
    /**
     * If building the core fails, the error is rethrown as IllegalStateException, so start does
     * not return normally and the update check is skipped.
     */
    public void start(MinecraftServer s,Path dir,String loader){server=s;try{core=new SimpleLogin(dir.resolve("SimpleLogin"),this);}catch(Exception e){throw new IllegalStateException("SimpleLogin failed closed during startup",e);}new ModrinthUpdateChecker(core.getLogger(),"1.17.0",s.getServerVersion(),loader).check();}
    /**
     * The finally block clears the core and all wrappers even when close fails, and the close
     * error is still rethrown. After that, blocked() reports every player as blocked.
     */
    public void stop(){if(core!=null){try{core.close();}catch(Exception e){throw new IllegalStateException("SimpleLogin database shutdown failed",e);}finally{core=null;players.clear();}}}
    public void tick(){if(core!=null)core.tick();}
    public void join(ServerPlayer p){FmlPlayer fp=new FmlPlayer(p);players.put(p.getUUID(),fp);core.join(fp);}
    /**
     * A quit from a ServerPlayer that is not the stored one, such as the object replaced on
     * respawn, is ignored and never reaches core.quit. Respawn rebuilds the wrapper and rebinds
     * the core instead of joining again.
     */
    public void quit(ServerPlayer p){FmlPlayer fp=players.get(p.getUUID());if(fp==null||fp.handle!=p)return;core.quit(p.getUUID());players.remove(p.getUUID());}
    public void respawn(ServerPlayer p){FmlPlayer fp=new FmlPlayer(p);players.put(p.getUUID(),fp);core.rebind(fp);}
    /**
     * Each name is registered in two forms: bare, with empty arguments, and with one greedy string
     * that keeps the rest of the line.
     */
    public void registerCommands(CommandDispatcher<CommandSourceStack> d){for(String n:SimpleLogin.COMMANDS)d.register(Commands.literal(n).executes(c->execute(c.getSource(),n,"")).then(Commands.argument("arguments",StringArgumentType.greedyString()).executes(c->execute(c.getSource(),n,StringArgumentType.getString(c,"arguments")))));}
    /**
     * A player source uses its stored wrapper and does nothing if none exists. Other sources get
     * an anonymous Sender. Arguments are split on single spaces, and this always returns 1.
     */
    private int execute(CommandSourceStack s,String command,String args){Sender sender=s.getEntity() instanceof ServerPlayer?players.get(s.getEntity().getUUID()):new Sender(){public void sendMessage(String m){VersionBridge.send(s,m);}public boolean isOp(){return VersionBridge.op(s);}public boolean hasPermission(String p){return VersionBridge.permission(s,p);}};if(sender!=null&&core!=null)core.execute(sender,command,args.isEmpty()?new String[0]:args.split(" "));return 1;}
    public static boolean interceptPrivateCommand(ServerPlayer player,String command){String head=command.split(" ",-1)[0].toLowerCase(java.util.Locale.ROOT);return SimpleLogin.COMMANDS.contains(head)&&interceptCommand(player,command);}    public static boolean rejectGameplayCommand(ServerPlayer p,String command){if(command.startsWith("/"))command=command.substring(1);FmlLogin m=instance;if(m==null||m.core==null)return true;if(m.core.allowCommand(p.getUUID(),command))return false;interceptCommand(p,command);return true;}
    /**
     * Returns true to consume the command. Splitting with limit -1 keeps trailing empty strings,
     * so "Login pw " gives name "login" and arguments ["pw", ""]. Allowed foreign commands pass
     * with false. Everything else is checked again on the server thread: a denied player gets the
     * must-login message, and an allowed owned command runs in the core.
     */
    public static boolean interceptCommand(ServerPlayer p,String command){FmlLogin m=instance;if(m==null||m.core==null)return true;String[] args=command.split(" ",-1);String name=args[0].toLowerCase(java.util.Locale.ROOT);boolean owned=SimpleLogin.COMMANDS.contains(name);if(!owned&&m.core.allowCommand(p.getUUID(),command))return false;m.server.execute(()->{FmlPlayer c=m.players.get(p.getUUID());if(c==null||c.handle!=p||!c.isOnline())return;if(!m.core.allowCommand(p.getUUID(),command))c.sendMessage(m.core.getConfig().getString("message.must_login"));else if(owned)m.core.execute(c,name,args.length>1?java.util.Arrays.copyOfRange(args,1,args.length):new String[0]);});return true;}
    public Player findPlayer(UUID id){return players.get(id);}
    /**
     * An exact case-insensitive match returns at once. Otherwise the shortest name with the given
     * prefix wins, so "ste" picks Steve over Stefan. If nothing matches, the result is null.
     */
    public Player findPlayer(String name){FmlPlayer best=null;for(FmlPlayer p:players.values()){if(p.getName().equalsIgnoreCase(name))return p;if(p.getName().toLowerCase(java.util.Locale.ROOT).startsWith(name.toLowerCase(java.util.Locale.ROOT))&&(best==null||p.getName().length()<best.getName().length()))best=p;}return best;}

    private final class FmlPlayer implements Player{
        final ServerPlayer handle;FmlPlayer(ServerPlayer h){handle=h;}
        public UUID getUniqueId(){return handle.getUUID();}public String getName(){return handle.getName().getString();}public String ip(){return VersionBridge.address(handle) instanceof InetSocketAddress inet?inet.getAddress().getHostAddress():VersionBridge.address(handle).toString();}
        /**
         * isOnline needs the player list to still map the UUID to this exact object and the
         * connection to be open. Operator means permission level 1 or higher.
         */
        public boolean isOnline(){return server.getPlayerList().getPlayer(getUniqueId())==handle&&VersionBridge.connected(handle);}public void sendMessage(String m){VersionBridge.send(handle,m);}public void kickPlayer(String m){handle.connection.disconnect(VersionBridge.text(m));}public boolean isOp(){return VersionBridge.op(handle.createCommandSourceStack());}public boolean hasPermission(String p){return VersionBridge.permission(handle.createCommandSourceStack(),p);}public void restrict(boolean r,boolean b){VersionBridge.restrict(handle,r,b);}
    }
}
