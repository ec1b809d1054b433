/*
 * Registers NeoForge listeners that forward server start and stop, command registration,
 * post-tick, login, logout and respawn to one FmlLogin. The same bus cancels chat that
 * FmlLogin.blockedChat rejects and adds the change-password permission node. Constructing this
 * object also sets FmlLogin.instance, because it creates the platform.
 */
package com.garvinor.simplelogin.adapters.v1_21_5;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class LoaderEntrypoint{
 private final FmlLogin platform=new FmlLogin();
 /**
  * By default the node is granted to players with permission level 1 or higher; with no player it
  * is denied.
  */
 private static final PermissionNode<Boolean> CHANGE_PASSWORD=new PermissionNode<>("simplelogin","changepass",PermissionTypes.BOOLEAN,(player,uuid,context)->player!=null&&player.createCommandSourceStack().hasPermission(1));
 /**
  * The platform's core lives under the loader's config directory, and "neoforge" is passed on as
  * the loader name.
  */
 public LoaderEntrypoint(){var b=NeoForge.EVENT_BUS;b.addListener((ServerStartingEvent e)->platform.start(e.getServer(),FMLPaths.CONFIGDIR.get(),"neoforge"));b.addListener((ServerStoppingEvent e)->platform.stop());b.addListener((RegisterCommandsEvent e)->platform.registerCommands(e.getDispatcher()));b.addListener((ServerTickEvent.Post e)->platform.tick());b.addListener((PlayerEvent.PlayerLoggedInEvent e)->{if(e.getEntity() instanceof ServerPlayer s)platform.join(s);});b.addListener((PlayerEvent.PlayerLoggedOutEvent e)->{if(e.getEntity() instanceof ServerPlayer s)platform.quit(s);});b.addListener((PlayerEvent.PlayerRespawnEvent e)->{if(e.getEntity() instanceof ServerPlayer s)platform.respawn(s);});b.addListener((ServerChatEvent e)->{if(FmlLogin.blockedChat(e.getPlayer()))e.setCanceled(true);});b.addListener((PermissionGatherEvent.Nodes e)->e.addNodes(CHANGE_PASSWORD));}
 /**
  * Level 1 grants any permission name. Below that, only "simplelogin.changepass" is checked, and
  * only for a player source, through the permission API. For example, a level-0 player asking for
  * any other name gets false.
  */
 static boolean permission(CommandSourceStack s,String n){return s.hasPermission(1)||n.equals("simplelogin.changepass")&&s.getEntity() instanceof ServerPlayer p&&PermissionAPI.getPermission(p,CHANGE_PASSWORD);}
}
