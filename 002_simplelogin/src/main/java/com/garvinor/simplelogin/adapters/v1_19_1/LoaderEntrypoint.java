/*
 * Connects the adapter to Forge's event bus. Server start, stop and tick, player login, logout and
 * respawn, command registration and chat all go to one FmlLogin. A change-password permission node
 * is declared and checked here. ServerStartingEvent must arrive before login events, because join
 * and quit use the core that start creates.
 */
package com.garvinor.simplelogin.adapters.v1_19_1;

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
     * Building FmlLogin also sets FmlLogin.instance, so the static hooks reach this adapter.
     */
    private final FmlLogin platform = new FmlLogin();
    /**
     * By default the node is true for a player whose command source passes m_6761_(1), the same
     * check that VersionBridge.op uses.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN,
            (p, id, ctx) -> p != null && p.m_20203_().m_6761_(1));

    public LoaderEntrypoint() {
        IEventBus b = MinecraftForge.EVENT_BUS;
        b.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        b.addListener((ServerStoppingEvent e) -> platform.stop());
        b.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        // Only the END phase ticks the core, so it runs once per server tick rather than twice.
        b.addListener((TickEvent.ServerTickEvent e) -> { if (e.phase == TickEvent.Phase.END) platform.tick(); });
        b.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
        b.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
        b.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
        // Cancelled chat is dropped, and blockedChat itself queues the reason for the player.
        b.addListener((ServerChatEvent e) -> { if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true); });
        // Registering the node here lets PermissionAPI resolve it in permission below.
        b.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    static boolean permission(CommandSourceStack source, String permission) {
        // Sources that pass m_6761_(1) hold every permission; otherwise only
        // simplelogin.changepass from a player is looked up, and everything else is refused.
        if (source.m_6761_(1)) return true;
        if (!permission.equals("simplelogin.changepass") || !(source.m_81373_() instanceof ServerPlayer p)) return false;
        return PermissionAPI.getPermission(p, CHANGE_PASSWORD);
    }
}
