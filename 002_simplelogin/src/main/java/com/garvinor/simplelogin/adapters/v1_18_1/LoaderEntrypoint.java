/*
 * Routes Forge event-bus events to one FmlLogin created with the entrypoint, and declares the
 * change-password permission node. Server start passes the Forge config directory and loader name
 * "forge". Stop, command registration, end-of-tick, login, logout, respawn and chat events are
 * forwarded. Also supplies the permission check that VersionBridge delegates to.
 */
package com.garvinor.simplelogin.adapters.v1_18_1;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

public final class LoaderEntrypoint {
    /**
     * Building it sets FmlLogin.instance right away, but core stays null until the server-starting
     * event.
     */
    private final FmlLogin platform = new FmlLogin();
    /**
     * By default only a player whose command source passes the op check holds the node; a null
     * player is denied.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass",
            PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && VersionBridge.op(player.m_20203_()));

    public LoaderEntrypoint() {
        var bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        bus.addListener((net.minecraftforge.event.server.ServerStartingEvent e) ->
                platform.start(e.getServer(), net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get(), "forge"));
        bus.addListener((net.minecraftforge.event.server.ServerStoppingEvent e) -> platform.stop());
        bus.addListener((net.minecraftforge.event.RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        bus.addListener((net.minecraftforge.event.TickEvent.ServerTickEvent e) -> {
            // Only the END phase ticks the core, so it runs once per server tick rather than
            // twice.
            if (e.phase == net.minecraftforge.event.TickEvent.Phase.END) platform.tick();
        });
        bus.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) -> {
            // Events for anything but a ServerPlayer are ignored here and in the next two
            // listeners.
            if (e.getPlayer() instanceof ServerPlayer p) platform.join(p);
        });
        bus.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getPlayer() instanceof ServerPlayer p) platform.quit(p);
        });
        bus.addListener((net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getPlayer() instanceof ServerPlayer p) platform.respawn(p);
        });
        bus.addListener((net.minecraftforge.event.ServerChatEvent e) -> {
            if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true);
        });
        // Registers the node so the PermissionAPI lookup in permission() can resolve it.
        bus.addListener((net.minecraftforge.server.permission.events.PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    /**
     * An op source passes every permission name. A non-op passes only "simplelogin.changepass",
     * and only when the source is a player who holds CHANGE_PASSWORD. Non-op non-player sources
     * are always denied.
     */
    static boolean permission(CommandSourceStack source, String name) {
        if (VersionBridge.op(source)) return true;
        return name.equals("simplelogin.changepass") && source.m_81373_() instanceof ServerPlayer player &&
                PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
