/*
 * Adapts the shared SimpleLogin core to a NeoForge server. It keeps one wrapper per online player
 * UUID, forwards start, stop, tick, join, quit and respawn to the core, and registers the core's
 * command names with Brigadier. The static checks ask the core whether a UUID is authenticated,
 * and they treat a missing instance or a stopped core as blocked. Chat and command interceptions
 * return their decision at once but defer messages and command runs to the server thread through
 * server.execute. That deferred work first re-checks that the stored wrapper still holds the same
 * handle and is online.
 */
package com.garvinor.simplelogin.adapters.v1_21_8;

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

public final class FmlLogin implements Platform{
   /**
    * Set by every constructor call, and read by the static hooks, which fall back to blocking when
    * it is null.
    */
   public static volatile FmlLogin instance;
   /**
    * Maps each UUID to its current wrapper; respawn replaces the entry, and quit removes it only
    * when the handle matches.
    */
   private final Map<UUID,FmlPlayer> players = new ConcurrentHashMap<>();
   private MinecraftServer server; private SimpleLogin core;
   /**
    * True only when the player has a registered wrapper and is still blocked; unlike blocked, a
    * null instance yields false here.
    */
   public static boolean restrictedConnection(ServerPlayer player) { return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player); }
   /**
    * Non-player entities are never blocked; a player is blocked when there is no instance or core,
    * or when the core reports the UUID as unauthenticated.
    */
   public static boolean blocked(Entity entity) { if(!(entity instanceof ServerPlayer)) return false; FmlLogin mod=instance; return mod==null||mod.core==null||!mod.core.authenticated(entity.getUUID()); }
   /**
    * Chat is denied when the player is blocked and either no core is loaded or
    * block-chat-before-login (default true) is set. The warning is queued for the server thread
    * and sent only if the wrapper still holds this exact handle and is online.
    */
   public static boolean blockedChat(ServerPlayer player) { boolean denied = blocked(player)&&(instance==null||instance.core==null||instance.core.getConfig().getBoolean("block-chat-before-login",true)); FmlLogin mod=instance; if(denied&&mod!=null&&mod.core!=null)mod.server.execute(()->{ FmlPlayer current=mod.players.get(player.getUUID()); if(current!=null&&current.handle==player&&current.isOnline())current.sendMessage(mod.core.getConfig().getString("message.must_login_chat")); }); return denied; }
   public FmlLogin(){instance=this;}
   /**
    * Any failure building the core under config/SimpleLogin is rethrown as IllegalStateException
    * rather than leaving core null; the update check runs only after that succeeds.
    */
   public void start(MinecraftServer s,Path config,String loader){server=s;try{core=new SimpleLogin(config.resolve("SimpleLogin"),this);}catch(Exception e){throw new IllegalStateException("SimpleLogin failed closed during startup",e);}new ModrinthUpdateChecker(core.getLogger(),"1.17.0",s.getServerVersion(),loader).check();}
   /**
    * Close errors are rethrown, but the finally block still nulls core and empties the map, so
    * later hooks see a stopped core.
    */
   public void stop(){if(core!=null)try{core.close();}catch(Exception e){throw new IllegalStateException("SimpleLogin database shutdown failed",e);}finally{core=null;players.clear();}}
   /**
    * Ticks before start or after stop are ignored.
    */
   public void tick(){if(core!=null)core.tick();}
   /**
    * The wrapper is stored before core.join, so findPlayer already resolves it while the core
    * handles the join; start must have run first.
    */
   public void join(ServerPlayer handle){FmlPlayer player=new FmlPlayer(handle);players.put(handle.getUUID(),player);core.join(player);}
   /**
    * A quit whose handle is not the stored one, for example one from before a respawn, is ignored.
    */
   public void quit(ServerPlayer handle){FmlPlayer current=players.get(handle.getUUID());if(current!=null&&current.handle==handle){core.quit(handle.getUUID());players.remove(handle.getUUID());}}
   /**
    * The respawned handle gets a fresh wrapper that replaces the map entry, and the core is
    * rebound to it.
    */
   public void respawn(ServerPlayer handle){FmlPlayer next=new FmlPlayer(handle);players.put(handle.getUUID(),next);core.rebind(next);}
   /**
    * Each core command is registered both bare and with one greedy string argument, and both forms
    * go to execute.
    */
   public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher){for(String command:SimpleLogin.COMMANDS)dispatcher.register(Commands.literal(command)
         .executes(ctx->execute(ctx.getSource(),command,""))
         .then(Commands.argument("arguments",StringArgumentType.greedyString())
         .executes(ctx->execute(ctx.getSource(),command,StringArgumentType.getString(ctx,"arguments")))));}
   /**
    * Player sources resolve to their wrapper, and other sources get an anonymous Sender. A player
    * without a wrapper, or a stopped core, makes this a no-op. The result is always 1. Splitting
    * on single spaces keeps empty tokens, so "a  b" becomes ["a","","b"].
    */
   private int execute(CommandSourceStack source,String command,String args){Sender sender=source.getEntity() instanceof ServerPlayer?players.get(source.getEntity().getUUID()):new Sender(){public void sendMessage(String message){VersionBridge.send(source,message);}public boolean isOp(){return VersionBridge.op(source);}public boolean hasPermission(String permission){return VersionBridge.permission(source,permission);}};if(sender!=null&&core!=null)core.execute(sender,command,args.isEmpty()?new String[0]:args.split(" "));return 1;}
   /**
    * Only the first space-separated token, lowercased, is matched; "LOGIN pw" gives "login", so
    * only core-owned commands reach interceptCommand.
    */
   public static boolean interceptPrivateCommand(ServerPlayer player,String raw){String label=raw.split(" ",-1)[0].toLowerCase(Locale.ROOT); return SimpleLogin.COMMANDS.contains(label)&&interceptCommand(player,raw);}
   /**
    * An allowed command passes with false. Any other command gets the interception message and is
    * rejected, and with no core every command is rejected.
    */
   public static boolean rejectGameplayCommand(ServerPlayer player,String raw){if(raw.startsWith("/"))raw=raw.substring(1);FmlLogin mod=instance;if(mod!=null&&mod.core!=null){if(mod.core.allowCommand(player.getUUID(),raw))return false;interceptCommand(player,raw);return true;}return true;}
   /**
    * Core-owned names are always claimed with true, and other commands pass only when the core
    * allows them. On the server thread the allowance is checked again: a refusal sends must_login,
    * otherwise an owned command runs. With "register a b" that means name "register" and args
    * ["a","b"].
    */
   public static boolean interceptCommand(ServerPlayer player,String raw){FmlLogin mod=instance;if(mod!=null&&mod.core!=null){String[] parts=raw.split(" ",-1);String name=parts[0].toLowerCase(Locale.ROOT);boolean owned=SimpleLogin.COMMANDS.contains(name);if(!owned&&mod.core.allowCommand(player.getUUID(),raw))return false;mod.server.execute(()->{FmlPlayer current=mod.players.get(player.getUUID());if(current!=null&&current.handle==player&&current.isOnline()){if(!mod.core.allowCommand(player.getUUID(),raw))current.sendMessage(mod.core.getConfig().getString("message.must_login"));else if(owned)mod.core.execute(current,name,parts.length>1?Arrays.copyOfRange(parts,1,parts.length):new String[0]);return;}});return true;}return true;}
   public Player findPlayer(UUID id){return players.get(id);}
   /**
    * An exact case-insensitive match returns at once; otherwise the shortest name that starts with
    * the prefix wins. For "al" among Alexander and Alex this gives Alex, and null when nothing
    * matches.
    */
   public Player findPlayer(String name){FmlPlayer best=null;for(FmlPlayer player:players.values()){if(player.getName().equalsIgnoreCase(name))return player;if(player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))&&(best==null||player.getName().length()<best.getName().length()))best=player;}return best;}
   /**
    * Handle identity is what quit, isOnline and the deferred tasks compare against to spot a stale
    * wrapper.
    */
   private final class FmlPlayer implements Player{final ServerPlayer handle;FmlPlayer(ServerPlayer handle){this.handle=handle;}
   /**
    * An InetSocketAddress yields its bare host address, and any other address falls back to
    * toString.
    */
   public UUID getUniqueId(){return handle.getUUID();}public String getName(){return handle.getName().getString();}public String ip(){return VersionBridge.address(handle) instanceof InetSocketAddress inet?inet.getAddress().getHostAddress():VersionBridge.address(handle).toString();}
   /**
    * Online only while the player list maps the UUID to this same handle and the connection is
    * still open.
    */
   public boolean isOnline(){return server.getPlayerList().getPlayer(getUniqueId())==handle&&VersionBridge.connected(handle);}public void sendMessage(String message){VersionBridge.send(handle,message);}
   public void kickPlayer(String message){handle.connection.disconnect(VersionBridge.text(message));}
   public boolean isOp(){return VersionBridge.op(handle.createCommandSourceStack());}
   public boolean hasPermission(String permission){return VersionBridge.permission(handle.createCommandSourceStack(),permission);}
   public void restrict(boolean restricted,boolean blindness){VersionBridge.restrict(handle,restricted,blindness);}}
}
