/*
 * Wires FmlLogin into the NeoForge event bus and defines the password-change permission node.
 * Server start, stop, tick, login, logout and respawn events go to the adapter, and chat events
 * are cancelled when FmlLogin.blockedChat says so. Commands register when the dispatcher event
 * fires. The static permission method is what VersionBridge calls for every permission check the
 * core asks for.
 */
package com.garvinor.simplelogin.adapters.v1_20_2;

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
    private final FmlLogin platform = new FmlLogin();
    /**
     * By default the node grants change-password to a player with permission level 1 or higher and
     * denies it when no player is given.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && VersionBridge.op(player.createCommandSourceStack()));
    public LoaderEntrypoint() { IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        // Ticking only in the END phase keeps the core to one tick per server tick.
        bus.addListener((TickEvent.ServerTickEvent e) -> { if (e.phase == TickEvent.Phase.END) platform.tick(); });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
        bus.addListener((ServerChatEvent e) -> { if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true); });
        // The node must be gathered here before PermissionAPI can resolve it in permission.
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }
    /**
     * Operators hold every permission; other senders can only hold "simplelogin.changepass", and
     * only when the source is a player granted the node, so any other name is denied.
     */
    static boolean permission(CommandSourceStack source, String name) {
        if (VersionBridge.op(source)) return true;
        return name.equals("simplelogin.changepass") && source.getEntity() instanceof ServerPlayer player && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
