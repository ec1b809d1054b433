/*
 * Connects the SimpleLogin core to a running server. Lifecycle calls start and close the core and
 * forward ticks, joins, respawns and quits, and each player is held as an FmlPlayer wrapper keyed
 * by UUID. Static hooks reach the live object through instance and decide at once whether chat or
 * a command is blocked. They then push any message or command run onto the server thread, where
 * the wrapper is checked again. join, quit and respawn use core without a null check, so start
 * must run first.
 */
package com.garvinor.simplelogin.adapters.v1_20_6;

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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class FmlLogin implements Platform {
	private final Map<UUID,FmlPlayer> players = new ConcurrentHashMap<>();
	/**
	 * core is null before start and after stop, and blocked then reports every player as blocked.
	 */
	private MinecraftServer server; private SimpleLogin core; public static volatile FmlLogin instance;
	public static boolean restrictedConnection(ServerPlayer player){return instance!=null&&instance.players.containsKey(player.getUUID())&&blocked(player);}
	/**
	 * Non-players are never blocked; a player is blocked until the core reports the UUID as
	 * authenticated.
	 */
	public static boolean blocked(Entity entity){if(!(entity instanceof ServerPlayer))return false;FmlLogin mod=instance;return mod==null||mod.core==null||!mod.core.authenticated(entity.getUUID());}
	/**
	 * Chat is denied for blocked players unless block-chat-before-login is false, which defaults
	 * to true. The warning runs later on the server thread, and only if the tracked wrapper still
	 * holds this exact player object and is online.
	 */
	public static boolean blockedChat(ServerPlayer player){boolean denied=blocked(player)&&(instance==null||instance.core==null||instance.core.getConfig().getBoolean("block-chat-before-login",true));FmlLogin mod=instance;if(denied&&mod!=null&&mod.core!=null)mod.server.execute(()->{FmlPlayer current=mod.players.get(player.getUUID());if(current!=null&&current.handle==player&&current.isOnline())current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));});return denied;}

	public FmlLogin(){instance=this;}
	public void start(MinecraftServer s,Path config,String loader){server=s;try{core=new SimpleLogin(config.resolve("SimpleLogin"),this);}catch(Exception e){throw new IllegalStateException("SimpleLogin failed closed during startup",e);}new ModrinthUpdateChecker(core.getLogger(),"1.17.0",s.getServerVersion(),loader).check();}
	/**
	 * The finally block clears core and players even when close throws.
	 */
	public void stop(){if(core!=null){try{core.close();}catch(Exception e){throw new IllegalStateException("SimpleLogin database shutdown failed",e);}finally{core=null;players.clear();}}}
	public void tick(){if(core!=null)core.tick();}
	public void join(ServerPlayer handle){FmlPlayer player=new FmlPlayer(handle);players.put(handle.getUUID(),player);core.join(player);}
	/**
	 * A logout for a handle that the tracked wrapper no longer holds is ignored, so a newer entry
	 * for the same UUID survives.
	 */
	public void quit(ServerPlayer handle){FmlPlayer current=players.get(handle.getUUID());if(current!=null&&current.handle==handle){core.quit(handle.getUUID());players.remove(handle.getUUID());}}
	public void respawn(ServerPlayer handle){FmlPlayer next=new FmlPlayer(handle);players.put(handle.getUUID(),next);core.rebind(next);}

	public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher){for(String command:SimpleLogin.COMMANDS){dispatcher.register(Commands.literal(command).executes(ctx->execute(ctx.getSource(),command,""))
		.then(Commands.argument("arguments",StringArgumentType.greedyString()).executes(ctx->execute(ctx.getSource(),command,StringArgumentType.getString(ctx,"arguments")))));}}
	/**
	 * An untracked player, or a missing core, gets no response. Arguments are split on single
	 * spaces, so "a  b" gives [a, "", b], and the method always returns 1.
	 */
	private int execute(CommandSourceStack source,String command,String args){Sender sender=source.getEntity() instanceof ServerPlayer?players.get(source.getEntity().getUUID()):new Sender(){public void sendMessage(String message){VersionBridge.send(source,message);}public boolean isOp(){return VersionBridge.op(source);}public boolean hasPermission(String permission){return VersionBridge.permission(source,permission);}};if(sender!=null&&core!=null)core.execute(sender,command,args.isEmpty()?new String[0]:args.split(" "));return 1;}
	public static boolean interceptPrivateCommand(ServerPlayer player,String raw){String label=raw.split(" ",-1)[0].toLowerCase(java.util.Locale.ROOT);return SimpleLogin.COMMANDS.contains(label)&&interceptCommand(player,raw);}
	/**
	 * Returns true to cancel the command. With no core every command is cancelled, commands the
	 * core allows run, and the rest go to interceptCommand for the warning.
	 */
	public static boolean rejectGameplayCommand(ServerPlayer player,String raw){if(raw.startsWith("/"))raw=raw.substring(1);FmlLogin mod=instance;if(mod==null||mod.core==null)return true;if(mod.core.allowCommand(player.getUUID(),raw))return false;interceptCommand(player,raw);return true;}
	/**
	 * Returns true when the command is swallowed. Non-owned commands that the core allows pass
	 * through, while owned ones are always swallowed. They are rechecked on the server thread and
	 * then run without their name: "name a " gives [a, ""], because split keeps the trailing empty
	 * token. Refused commands get the must_login message instead.
	 */
	public static boolean interceptCommand(ServerPlayer player,String raw){FmlLogin mod=instance;if(mod==null||mod.core==null)return true;String[] parts=raw.split(" ",-1);String name=parts[0].toLowerCase(java.util.Locale.ROOT);boolean owned=SimpleLogin.COMMANDS.contains(name);if(!owned&&mod.core.allowCommand(player.getUUID(),raw))return false;mod.server.execute(()->{FmlPlayer current=mod.players.get(player.getUUID());if(current==null||current.handle!=player||!current.isOnline())return;if(!mod.core.allowCommand(player.getUUID(),raw))current.sendMessage(mod.core.getConfig().getString("message.must_login"));else if(owned)mod.core.execute(current,name,parts.length>1?Arrays.copyOfRange(parts,1,parts.length):new String[0]);});return true;}

	public Player findPlayer(UUID id){return players.get(id);}
	/**
	 * An exact case-insensitive match wins at once. Otherwise the shortest name with the prefix is
	 * returned, so "al" among Alice and Alan gives Alan, and no match gives null.
	 */
	public Player findPlayer(String name){FmlPlayer best=null;for(FmlPlayer player:players.values()){if(player.getName().equalsIgnoreCase(name))return player;if(player.getName().toLowerCase(java.util.Locale.ROOT).startsWith(name.toLowerCase(java.util.Locale.ROOT))&&(best==null||player.getName().length()<best.getName().length()))best=player;}return best;}

	private final class FmlPlayer implements Player{final ServerPlayer handle;FmlPlayer(ServerPlayer handle){this.handle=handle;}
		/**
		 * ip gives the host of an InetSocketAddress; any other address, such as the in-memory one of
		 * an integrated server's host, as its text.
		 */
		public UUID getUniqueId(){return handle.getUUID();}public String getName(){return handle.getName().getString();}public String ip(){return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString();}
		/**
		 * A wrapper for an object that the player list no longer holds, such as one from before a
		 * respawn, reports offline.
		 */
		public boolean isOnline(){return server.getPlayerList().getPlayer(getUniqueId())==handle&&VersionBridge.connected(handle);}public void sendMessage(String message){VersionBridge.send(handle,message);}
		public void kickPlayer(String message){handle.connection.disconnect(VersionBridge.text(message));}
		public boolean isOp(){return VersionBridge.op(handle.createCommandSourceStack());}
		public boolean hasPermission(String permission){return VersionBridge.permission(handle.createCommandSourceStack(),permission);}
		public void restrict(boolean restricted,boolean blindness){VersionBridge.restrict(handle,restricted,blindness);}
	}
}
