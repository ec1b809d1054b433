/*
 * Connects NeoForge events to FmlLogin. Constructing this class creates the platform and adds
 * listeners for server start and stop, command registration, post-tick, player login, logout and
 * respawn, chat, and permission node gathering. Start passes the config directory and the loader
 * name "neoforge". Chat is cancelled whenever blockedChat returns true.
 */
package com.garvinor.simplelogin.adapters.v1_21_1;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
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

public final class LoaderEntrypoint {
    private final FmlLogin platform=new FmlLogin();
    /**
     * Node simplelogin.changepass. By default it is granted only to a player that is present and
     * whose command source has permission level 1 or higher.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD=new PermissionNode<>("simplelogin","changepass",PermissionTypes.BOOLEAN,(p,u,c)->p!=null&&p.createCommandSourceStack().hasPermission(1));
    public LoaderEntrypoint(){IEventBus b=NeoForge.EVENT_BUS;b.addListener((ServerStartingEvent e)->platform.start(e.getServer(),FMLPaths.CONFIGDIR.get(),"neoforge"));b.addListener((ServerStoppingEvent e)->platform.stop());b.addListener(RegisterCommandsEvent.class,e->platform.registerCommands(e.getDispatcher()));b.addListener((ServerTickEvent.Post e)->platform.tick());b.addListener((PlayerEvent.PlayerLoggedInEvent e)->{if(e.getEntity() instanceof ServerPlayer p)platform.join(p);});b.addListener((PlayerEvent.PlayerLoggedOutEvent e)->{if(e.getEntity() instanceof ServerPlayer p)platform.quit(p);});b.addListener((PlayerEvent.PlayerRespawnEvent e)->{if(e.getEntity() instanceof ServerPlayer p)platform.respawn(p);});b.addListener((ServerChatEvent e)->{if(FmlLogin.blockedChat(e.getPlayer()))e.setCanceled(true);});b.addListener((PermissionGatherEvent.Nodes e)->e.addNodes(CHANGE_PASSWORD));}
    /**
     * Level 1 grants every node. Below that, only simplelogin.changepass can still be granted, and
     * only to a player source, through PermissionAPI. A level-0 player asking for any other node
     * gets false.
     */
    static boolean permission(CommandSourceStack s,String p){return s.hasPermission(1)||(p.equals("simplelogin.changepass")&&s.getEntity() instanceof ServerPlayer sp&&PermissionAPI.getPermission(sp,CHANGE_PASSWORD));}
}
