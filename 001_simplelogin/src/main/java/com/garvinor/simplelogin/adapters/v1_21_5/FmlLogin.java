/*
 * Connects the server's player and command events to the SimpleLogin core. It keeps one wrapper
 * per player UUID, and each wrapper is tied to one exact ServerPlayer object. The static checks
 * (blocked, blockedChat, interceptCommand) are reached through the volatile instance and treat a
 * missing instance or core as blocked. Follow-up work such as messages or deferred commands runs
 * on the server thread through server.execute. Before acting, that work re-checks that the stored
 * wrapper still holds the same entity and is online. start must run before join, quit or respawn,
 * because those call core without a null check.
 */
package com.garvinor.simplelogin.adapters.v1_21_5;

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

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FmlLogin implements Platform{
 /**
  * Set by the constructor; static hooks copy it into a local first, so one check sees a single
  * value.
  */
 public static volatile FmlLogin instance;
 /**
  * Respawn replaces the entry with a wrapper around the new entity, so comparing handle identity
  * tells current wrappers from stale ones.
  */
 private final Map<UUID,FmlPlayer> players=new ConcurrentHashMap<>();
 private MinecraftServer server;
 private SimpleLogin core;
 /**
  * Untracked players are never restricted here, unlike blocked, which returns true for them when
  * the core is missing or says unauthenticated.
  */
 public static boolean restrictedConnection(ServerPlayer p){return instance!=null&&instance.players.containsKey(p.getUUID())&&blocked(p);}
 /**
  * Non-player entities are never blocked; with no instance or no core every player counts as
  * blocked.
  */
 public static boolean blocked(net.minecraft.world.entity.Entity entity){
  if(!(entity instanceof ServerPlayer))return false;
  FmlLogin m=instance;
  return m==null||m.core==null||!m.core.authenticated(entity.getUUID());
 }
 public static boolean blockedChat(ServerPlayer p){
  // The config flag only matters when a core exists; without one, a blocked player's chat is
  // always blocked.
  boolean blocked=blocked(p)&&(instance==null||instance.core==null||instance.core.getConfig().getBoolean("block-chat-before-login",true));
  FmlLogin m=instance;
  // The warning is deferred and dropped if the player has since respawned, relogged or
  // disconnected.
  if(blocked&&m!=null&&m.core!=null)m.server.execute(()->{FmlPlayer f=m.players.get(p.getUUID());if(f!=null&&f.handle==p&&f.isOnline()){f.sendMessage(m.core.getConfig().getString("message.must_login_chat"));}});
  return blocked;
 }
 public FmlLogin(){instance=this;}
 /**
  * A core construction failure aborts startup instead of leaving core null, which would block
  * every player; the update check needs the core's logger, so it runs last.
  */
 public void start(MinecraftServer s,java.nio.file.Path config,String loader){server=s;try{core=new SimpleLogin(config.resolve("SimpleLogin"),this);}catch(Exception e){throw new IllegalStateException("SimpleLogin failed closed during startup",e);}new ModrinthUpdateChecker(core.getLogger(),"1.17.0",s.getServerVersion(),loader).check();}
 /**
  * finally nulls core and empties the map even when close throws, so the static checks fall back
  * to blocking.
  */
 public void stop(){if(core!=null)try{core.close();}catch(Exception e){throw new IllegalStateException("SimpleLogin database shutdown failed",e);}finally{core=null;players.clear();}}
 public void tick(){if(core!=null)core.tick();}
 /**
  * Overwrites any earlier wrapper for the same UUID.
  */
 public void join(ServerPlayer h){FmlPlayer p=new FmlPlayer(h);players.put(h.getUUID(),p);core.join(p);}
 /**
  * A logout for an entity that is no longer the stored handle is ignored, so it cannot end the
  * newer session.
  */
 public void quit(ServerPlayer h){FmlPlayer p=players.get(h.getUUID());if(p!=null&&p.handle==h){core.quit(h.getUUID());players.remove(h.getUUID());}}
 /**
  * The respawned player is a new ServerPlayer, so the core is rebound to a fresh wrapper rather
  * than told about a join.
  */
 public void respawn(ServerPlayer next){FmlPlayer p=new FmlPlayer(next);players.put(next.getUUID(),p);core.rebind(p);}
 /**
  * Each command gets two branches: bare, passing an empty string, or with the rest of the line as
  * one greedy argument.
  */
 public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher){for(String command:SimpleLogin.COMMANDS)dispatcher.register(Commands.literal(command).executes(c->execute(c.getSource(),command,""))
  .then(Commands.argument("arguments",StringArgumentType.greedyString()).executes(c->execute(c.getSource(),command,StringArgumentType.getString(c,"arguments")))));}
 /**
  * Player sources use their tracked wrapper and are ignored if untracked; other sources get a
  * throwaway Sender. Arguments split on single spaces, so "a  b" yields "a", "", "b". Always
  * returns 1.
  */
 private int execute(CommandSourceStack source,String command,String args){Sender sender=source.getEntity() instanceof ServerPlayer?players.get(source.getEntity().getUUID()):new Sender(){public void sendMessage(String m){VersionBridge.send(source,m);}public boolean isOp(){return VersionBridge.op(source);}public boolean hasPermission(String p){return VersionBridge.permission(source,p);}};if(sender!=null&&core!=null)core.execute(sender,command,args.isEmpty()?new String[0]:args.split(" "));return 1;}
 /**
  * Only the mod's own commands are intercepted, matched on the lower-cased first word: "LOGIN pw"
  * matches "login".
  */
 public static boolean interceptPrivateCommand(ServerPlayer p,String raw){return SimpleLogin.COMMANDS.contains(raw.split(" ",-1)[0].toLowerCase(Locale.ROOT))&&interceptCommand(p,raw);}
 /**
  * A leading slash is dropped. Allowed commands pass through; every other command is cancelled,
  * including all of them when no core exists.
  */
 public static boolean rejectGameplayCommand(ServerPlayer p,String raw){if(raw.startsWith("/"))raw=raw.substring(1);FmlLogin m=instance;if(m!=null&&m.core!=null){if(m.core.allowCommand(p.getUUID(),raw))return false;interceptCommand(p,raw);return true;}return true;}
 // Returns true when the original command must be cancelled; own commands are run later on the server thread.
 public static boolean interceptCommand(ServerPlayer p,String raw){FmlLogin m=instance;if(m==null||m.core==null)return true;String[]a=raw.split(" ",-1);String name=a[0].toLowerCase(Locale.ROOT);boolean owned=SimpleLogin.COMMANDS.contains(name);if(!owned&&m.core.allowCommand(p.getUUID(),raw))return false;m.server.execute(()->{FmlPlayer q=m.players.get(p.getUUID());if(q==null||q.handle!=p||!q.isOnline())return;if(!m.core.allowCommand(p.getUUID(),raw))q.sendMessage(m.core.getConfig().getString("message.must_login"));else if(owned)m.core.execute(q,name,a.length>1?Arrays.copyOfRange(a,1,a.length):new String[0]);});return true;}
 @Override public Player findPlayer(UUID id){return players.get(id);}
 /**
  * An exact case-insensitive name wins at once; otherwise the shortest name starting with the
  * prefix wins. For example, "ste" picks "Steve" over "Stephanie", and ties keep the first one in
  * map order.
  */
 @Override public Player findPlayer(String name){FmlPlayer best=null;for(FmlPlayer p:players.values()){if(p.getName().equalsIgnoreCase(name))return p;if(p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))&&(best==null||p.getName().length()<best.getName().length()))best=p;}return best;}
 /**
  * isOnline needs the player list to hold this exact object for the UUID and the connection to be
  * open. ip gives the host address for socket addresses and the address's toString otherwise.
  */
 private final class FmlPlayer implements Player{final ServerPlayer handle;FmlPlayer(ServerPlayer h){handle=h;}public UUID getUniqueId(){return handle.getUUID();}public String getName(){return handle.getName().getString();}public String ip(){return VersionBridge.address(handle) instanceof InetSocketAddress inet?inet.getAddress().getHostAddress():VersionBridge.address(handle).toString();}public boolean isOnline(){return server.getPlayerList().getPlayer(getUniqueId())==handle&&VersionBridge.connected(handle);}public void sendMessage(String message){VersionBridge.send(handle,message);}public void kickPlayer(String message){handle.connection.disconnect(VersionBridge.text(message));}public boolean isOp(){return VersionBridge.op(handle.createCommandSourceStack());}public boolean hasPermission(String p){return VersionBridge.permission(handle.createCommandSourceStack(),p);}public void restrict(boolean restricted,boolean blindness){VersionBridge.restrict(handle,restricted,blindness);}}
}
