/*
 * Wires NeoForge bus events to a single FmlLogin: server start and stop bracket the core's life,
 * player login, logout and respawn keep its map current, end-of-tick events drive the core, and
 * chat is cancelled for blocked players. It also registers one boolean permission node and answers
 * permission checks from it.
 */
package com.garvinor.simplelogin.adapters.v1_20_3;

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
     * Constructing FmlLogin sets its static instance, which the static hooks rely on.
     */
    private final FmlLogin platform = new FmlLogin();
    private static final PermissionNode<Boolean> CHANGE_PASSWORD =
            new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN,
                    (player, uuid, context) -> player != null && VersionBridge.op(player.createCommandSourceStack()));

    public LoaderEntrypoint() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        // Filtering to the END phase makes tick run once per server tick instead of twice.
        bus.addListener((TickEvent.ServerTickEvent e) -> { if (e.phase == TickEvent.Phase.END) platform.tick(); });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
        bus.addListener((ServerChatEvent e) -> { if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true); });
        // The node has to be gathered here for PermissionAPI.getPermission to resolve it.
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    static boolean permission(CommandSourceStack source, String name) {
        // Operators pass every check; otherwise only simplelogin.changepass can succeed, and only
        // for a player source whose node resolves true.
        if (VersionBridge.op(source)) return true;
        return name.equals("simplelogin.changepass") && source.getEntity() instanceof ServerPlayer player
                && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
