/*
 * Registers NeoForge listeners that forward server start and stop, command registration,
 * post-tick, and player login, logout and respawn to one FmlLogin, and cancel chat that
 * FmlLogin.blockedChat denies. Only ServerPlayer entities reach join, quit and respawn. It also
 * declares the simplelogin changepass boolean node and answers the adapter's permission queries.
 */
package com.garvinor.simplelogin.adapters.v1_20_5;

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

/** Thin NeoForge event adapter. */
public final class LoaderEntrypoint {
    /**
     * Constructing FmlLogin sets FmlLogin.instance, so the static hooks see this adapter as soon
     * as the entrypoint exists.
     */
    private final FmlLogin platform = new FmlLogin();

    public LoaderEntrypoint() {
        IEventBus bus = NeoForge.EVENT_BUS;
        // start resolves a SimpleLogin folder inside this config directory for the core.
        bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        bus.addListener((ServerTickEvent.Post e) -> platform.tick());
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
        bus.addListener((ServerChatEvent e) -> { if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true); });
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    // Password-change permission; granted to operators by default.
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>(
            "simplelogin", "changepass", PermissionTypes.BOOLEAN,
            (player, uuid, context) -> player != null && VersionBridge.op(player.createCommandSourceStack()));

    /**
     * Operators pass every node. Otherwise only simplelogin.changepass is resolved, and only for
     * player sources, through PermissionAPI; any other node, or a console without op, gets false.
     */
    static boolean permission(CommandSourceStack s, String node) {
        if (VersionBridge.op(s)) return true;
        return node.equals("simplelogin.changepass") && s.getEntity() instanceof ServerPlayer player
                && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
