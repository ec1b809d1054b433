/*
 * Wires FmlLogin into the Forge event bus: server start, stop and tick, command registration,
 * player login, logout and respawn, chat, and one permission node. The platform field builds
 * FmlLogin, whose constructor sets FmlLogin.instance before any listener is added.
 */
package com.garvinor.simplelogin.adapters.v1_20_4;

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
    private final FmlLogin platform = new FmlLogin();
    /**
     * The node's default resolver grants it only to a present player whose command source passes
     * VersionBridge.op; a null player is denied.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && VersionBridge.op(player.m_20203_()));

    public LoaderEntrypoint() {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.addListener((ServerStartingEvent event) -> platform.start(event.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        bus.addListener((ServerStoppingEvent event) -> platform.stop());
        bus.addListener((RegisterCommandsEvent event) -> platform.registerCommands(event.getDispatcher()));
        // Only the END phase is used, so the core ticks once per server tick rather than twice.
        bus.addListener((TickEvent.ServerTickEvent event) -> { if (event.phase == TickEvent.Phase.END) platform.tick(); });
            // Each of these three handlers ignores entities that are not a ServerPlayer.
            bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> { if (event.getEntity() instanceof ServerPlayer p) platform.join(p); });
            bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> { if (event.getEntity() instanceof ServerPlayer p) platform.quit(p); });
            bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> { if (event.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
            // Cancelling the event stops the message of any player that blockedChat denies.
            bus.addListener((ServerChatEvent event) -> { if (FmlLogin.blockedChat(event.getPlayer())) event.setCanceled(true); });
        bus.addListener((PermissionGatherEvent.Nodes event) -> event.addNodes(CHANGE_PASSWORD));
    }

    /**
     * Sources that pass VersionBridge.op have every permission. Otherwise only
     * simplelogin.changepass can be granted, only to a player source, and only through
     * PermissionAPI with CHANGE_PASSWORD; any other name is false.
     */
    static boolean permission(CommandSourceStack source, String name) {
        return VersionBridge.op(source) || (name.equals("simplelogin.changepass") && source.m_81373_() instanceof ServerPlayer player && PermissionAPI.getPermission(player, CHANGE_PASSWORD));
    }
}
