/*
 * Connects NeoForge game-bus events to one FmlLogin created with this entry point: server start
 * and stop, command registration, post-tick updates, player login, logout and respawn, chat, and
 * permission node gathering. It also declares the change-password permission node and answers
 * permission checks for the platform.
 */
package com.garvinor.simplelogin.adapters.v26_3;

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
    /**
     * Constructing FmlLogin sets FmlLogin.instance, so the static hooks can reach this object as
     * soon as the entry point exists.
     */
    private final FmlLogin platform = new FmlLogin();
    /**
     * The default resolver grants the node only to a player with moderator-level command
     * permission; a null player argument is denied.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD=new PermissionNode<>("simplelogin","changepass",PermissionTypes.BOOLEAN,(p,id,c)->p!=null&&VersionBridge.op(p.createCommandSourceStack()));
    public LoaderEntrypoint() {
        IEventBus bus = NeoForge.EVENT_BUS;
        // start resolves a SimpleLogin folder inside this config directory; "neoforge" is the
        // loader name passed to the update checker.
        bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        // The core ticks once after each server tick, in the Post phase.
        bus.addListener((ServerTickEvent.Post e) -> platform.tick());
        // Only ServerPlayer entities reach the platform; other entity types are ignored.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e)->{if(e.getEntity() instanceof ServerPlayer p)platform.respawn(p);});
        // Cancelling the chat event keeps the message from being broadcast.
        bus.addListener((ServerChatEvent e) -> { if(FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true); });
        // Registers the node at gather time so PermissionAPI.getPermission in permission can
        // resolve it.
        bus.addListener((PermissionGatherEvent.Nodes e)->e.addNodes(CHANGE_PASSWORD));
    }
    // Operators have every permission; only the change-password node is resolved through the permission API.
    static boolean permission(CommandSourceStack s,String p){return VersionBridge.op(s)||(p.equals("simplelogin.changepass")&&s.getEntity() instanceof ServerPlayer sp&&PermissionAPI.getPermission(sp,CHANGE_PASSWORD));}
}
