/*
 * Registers listeners on the NeoForge game bus that pass server start and stop, ticks, logins,
 * logouts, respawns, command registration and chat to one FmlLogin adapter. It also declares the
 * change-password permission node. Server start passes the loader's config directory and
 * "neoforge". Chat is cancelled whenever FmlLogin.blockedChat denies it.
 */
package com.garvinor.simplelogin.adapters.v1_21_2;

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

/** NeoForge entrypoint; permission checks go through NeoForge's permission API. */
public final class LoaderEntrypoint {
    /**
     * Built here, and its constructor publishes it as FmlLogin.instance before any listener fires.
     */
    private final FmlLogin platform = new FmlLogin();
    /**
     * The node defaults to true only for players at permission level 1, unless a permission
     * handler decides otherwise.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD =
            new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN,
                    (player, uuid, context) -> player != null && player.createCommandSourceStack().hasPermission(1));

    public LoaderEntrypoint() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        bus.addListener((ServerTickEvent.Post e) -> platform.tick());
        // Each player event is forwarded only when the entity is a ServerPlayer.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
        bus.addListener((ServerChatEvent e) -> {
            if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true);
        });
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    /**
     * Level 1 grants any permission; below that, only "simplelogin.changepass" is resolved, and
     * only for player sources, through the permission API.
     */
    static boolean permission(net.minecraft.commands.CommandSourceStack source, String name) {
        if (source.hasPermission(1)) return true;
        return name.equals("simplelogin.changepass") && source.getEntity() instanceof ServerPlayer player
                && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
