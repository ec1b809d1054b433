/*
 * Registers listeners on the Forge event bus that forward server start and stop, end-of-tick,
 * player login, logout and respawn, chat, command registration and permission gathering to one
 * FmlLogin. It also defines the changepass permission node and the permission check that
 * VersionBridge uses.
 */
package com.garvinor.simplelogin.adapters.v1_19;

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

public final class LoaderEntrypoint {
    /**
     * Constructing this FmlLogin also sets FmlLogin.instance, which the static checks read.
     */
    private final FmlLogin platform = new FmlLogin();
    /**
     * Default resolver: true only for a non-null player whose command source passes m_6761_(1).
     */
    private static final net.minecraftforge.server.permission.nodes.PermissionNode<Boolean> CHANGE_PASSWORD =
            new net.minecraftforge.server.permission.nodes.PermissionNode<>("simplelogin", "changepass",
                    net.minecraftforge.server.permission.nodes.PermissionTypes.BOOLEAN,
                    (player, uuid, context) -> player != null && player.m_20203_().m_6761_(1));

    public LoaderEntrypoint() {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        // Only the END phase is forwarded, so core.tick runs once per server tick.
        bus.addListener((TickEvent.ServerTickEvent e) -> { if (e.phase == TickEvent.Phase.END) platform.tick(); });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
        // Chat is cancelled whenever blockedChat denies it; blockedChat also queues the
        // must_login_chat reply.
        bus.addListener((ServerChatEvent e) -> {
            if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true);
        });
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    static boolean permission(CommandSourceStack source, String name) {
        // A source passing m_6761_(1) holds every permission; otherwise only
        // "simplelogin.changepass" can be granted, through PermissionAPI and only for player
        // sources, and any other name is false.
        if (source.m_6761_(1)) return true;
        return name.equals("simplelogin.changepass") && source.m_81373_() instanceof ServerPlayer player
                && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
