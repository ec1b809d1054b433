/*
 * Wires the login platform into Forge. The constructor creates one FmlLogin and subscribes
 * listeners on the Forge event bus that forward server start, stop, command registration, end of
 * tick, login, logout, respawn and chat to it, and it registers the change-password permission
 * node. Chat is cancelled whenever FmlLogin.blockedChat says so. The static permission method
 * backs VersionBridge.permission.
 */
package com.garvinor.simplelogin.adapters.v1_20;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

public final class LoaderEntrypoint {
    /**
     * Constructing FmlLogin sets FmlLogin.instance, which the static gate checks use.
     */
    private final FmlLogin platform = new FmlLogin();
    /**
     * The default resolver grants the node only to a present player whose source passes
     * m_6761_(1).
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>(
            "simplelogin", "changepass", PermissionTypes.BOOLEAN,
            (player, uuid, context) -> player != null && player.m_20203_().m_6761_(1));

    public LoaderEntrypoint() {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        bus.addListener((TickEvent.ServerTickEvent e) -> {
            // ServerTickEvent fires at both the start and the end of each tick, so filtering on
            // END runs the core's tick once per tick.
            if (e.phase == TickEvent.Phase.END) {
                platform.tick();
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only ServerPlayer entities are forwarded; any other entity in the event is ignored.
            if (e.getEntity() instanceof ServerPlayer p) {
                platform.join(p);
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                platform.quit(p);
            }
        });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                platform.respawn(p);
            }
        });
        bus.addListener((ServerChatEvent e) -> {
            if (FmlLogin.blockedChat(e.getPlayer())) {
                e.setCanceled(true);
            }
        });
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    static boolean permission(CommandSourceStack source, String name) {
        // Sources passing m_6761_(1) get every permission. Otherwise only simplelogin.changepass
        // can be granted, and only to a player source through PermissionAPI; any other name or a
        // non-player source gets false.
        if (source.m_6761_(1)) {
            return true;
        }
        return name.equals("simplelogin.changepass")
                && source.m_81373_() instanceof ServerPlayer player
                && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
