/*
 * Hooks FmlLogin into NeoForge's event bus. Server start and stop drive the core's lifecycle, and
 * server ticks and command registration reach it too, while login, logout and respawn events keep
 * its player map. Chat is cancelled whenever FmlLogin reports it blocked. It also registers one
 * boolean permission node for password changes and supplies the permission check that
 * VersionBridge delegates to.
 */
package com.garvinor.simplelogin.adapters.v1_20_4;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.TickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class LoaderEntrypoint {
    /**
     * Constructing FmlLogin sets FmlLogin.instance, so creating this entrypoint is what makes the
     * static hooks answer for this server.
     */
    private final FmlLogin platform = new FmlLogin();
    /**
     * Default resolver: granted only to an online player with permission level 1 or higher; a null
     * player gets false.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN, (p, u, ctx) -> p != null && p.createCommandSourceStack().hasPermission(1));

    public LoaderEntrypoint() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        // Filtering on END runs the core once per server tick instead of on both phases.
        bus.addListener((TickEvent.ServerTickEvent e) -> { if (e.phase == TickEvent.Phase.END) platform.tick(); });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
        bus.addListener((ServerChatEvent e) -> { if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true); });
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    /**
     * Level 1 grants any name. Below that, only "simplelogin.changepass" can pass, only for a
     * player source, and only if the node resolves true for that player.
     */
    static boolean permission(CommandSourceStack source, String name) { return source.hasPermission(1) || name.equals("simplelogin.changepass") && source.getEntity() instanceof ServerPlayer p && PermissionAPI.getPermission(p, CHANGE_PASSWORD); }
}
