/*
 * Connects NeoForge events to a single FmlLogin adapter: server start and stop, command
 * registration, end-of-tick, player login, logout and respawn, and chat, which is cancelled while
 * the player is blocked. It also declares a boolean permission node for password changes and
 * answers the adapter's permission checks against it.
 */
package com.garvinor.simplelogin.adapters.v1_21;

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

/** NeoForge event-bus registration. */
public final class LoaderEntrypoint {
    private final FmlLogin platform = new FmlLogin();
    /**
     * Defaults to true for players with permission level 1 or higher; permission handlers can
     * change this answer.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass",
      PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && player.createCommandSourceStack().hasPermission(1));

    public LoaderEntrypoint() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((ServerStartingEvent e) ->
          platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        bus.addListener((ServerTickEvent.Post e) -> platform.tick());
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only server-side players are forwarded to the adapter.
            if(e.getEntity() instanceof ServerPlayer p) platform.join(p);
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if(e.getEntity() instanceof ServerPlayer p) platform.quit(p);
        });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if(e.getEntity() instanceof ServerPlayer p) platform.respawn(p);
        });
        bus.addListener((ServerChatEvent e) -> {
            if(FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true);
        });
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    static boolean permission(CommandSourceStack source, String name) {
        // Level 1 or higher grants every permission. Below that, only "simplelogin.changepass" can
        // be granted, and only to a player who holds the node.
        if(source.hasPermission(1)) return true;
        return name.equals("simplelogin.changepass") && source.getEntity() instanceof ServerPlayer player
          && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
