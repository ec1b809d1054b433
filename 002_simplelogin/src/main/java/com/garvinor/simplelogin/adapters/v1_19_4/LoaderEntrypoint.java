/*
 * Registers listeners on the Forge event bus, each passing one server event to a single FmlLogin:
 * start and stop, command registration, ticks, player login, logout and respawn, and chat. It also
 * declares the changepass permission node and answers every permission check made through
 * VersionBridge.
 */
package com.garvinor.simplelogin.adapters.v1_19_4;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.PermissionAPI;

public final class LoaderEntrypoint {
    private final FmlLogin platform = new FmlLogin();
    private static final net.minecraftforge.server.permission.nodes.PermissionNode<Boolean> CHANGE_PASSWORD = new net.minecraftforge.server.permission.nodes.PermissionNode<>(
        "simplelogin", "changepass", net.minecraftforge.server.permission.nodes.PermissionTypes.BOOLEAN,
        (player, uuid, context) -> player != null && player.m_20203_().m_6761_(1));

    public LoaderEntrypoint() {
        net.minecraftforge.eventbus.api.IEventBus bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        bus.addListener((net.minecraftforge.event.server.ServerStartingEvent e) ->
            platform.start(e.getServer(), net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get(), "forge"));
        bus.addListener((net.minecraftforge.event.server.ServerStoppingEvent e) -> platform.stop());
        bus.addListener((net.minecraftforge.event.RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        bus.addListener((net.minecraftforge.event.TickEvent.ServerTickEvent e) -> {
            // Server tick events fire in more than one phase; filtering on END runs the core's
            // tick once per server tick.
            if (e.phase == net.minecraftforge.event.TickEvent.Phase.END) platform.tick();
        });
        bus.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) platform.join(p);
        });
        bus.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) platform.quit(p);
        });
        bus.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) platform.respawn(p);
        });
        bus.addListener((net.minecraftforge.event.ServerChatEvent e) -> {
            // Cancelling the event stops the message being broadcast to other players.
            if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true);
        });
        // The node must be added during this event before PermissionAPI.getPermission can look it
        // up.
        bus.addListener((net.minecraftforge.server.permission.events.PermissionGatherEvent.Nodes e) ->
            e.addNodes(CHANGE_PASSWORD));
    }

    static boolean permission(CommandSourceStack source, String name) {
        // Sources that pass m_6761_(1) receive every permission name.
        if (source.m_6761_(1)) return true;
        // Only the change-password permission can be granted to non-operators.
        return name.equals("simplelogin.changepass") && source.m_81373_() instanceof ServerPlayer player
            && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
