/*
 * Wires the NeoForge event bus to one FmlLogin adapter. The bus events cover server start and
 * stop, command registration, the pre-phase of each tick, player login, logout and respawn, and
 * chat. It also registers a boolean password-change permission node and answers permission checks
 * against that node. Creating the adapter here also sets its static instance for the hooks.
 */
package com.garvinor.simplelogin.adapters.v26_1_2;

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

public final class LoaderEntrypoint {
    private final FmlLogin platform = new FmlLogin();

    /**
     * Defaults to true only for a player whose command source has moderator permission.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && VersionBridge.op(player.createCommandSourceStack()));

    public LoaderEntrypoint() {
        IEventBus bus = NeoForge.EVENT_BUS;
        // The adapter receives the loader's config directory and the loader label.
        bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        bus.addListener((ServerTickEvent.Pre e) -> platform.tick());
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
        // Cancelling the event suppresses the message; blockedChat also queues the reminder.
        bus.addListener((ServerChatEvent e) -> { if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true); });
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    /**
     * Moderators always pass. Otherwise only "simplelogin.changepass", checked for a player,
     * consults the permission API. Any other name or a non-player source gets false.
     */
    static boolean permission(CommandSourceStack source, String name) {
        if (VersionBridge.op(source)) return true;
        if (!name.equals("simplelogin.changepass") || !(source.getEntity() instanceof ServerPlayer player)) return false;
        return PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
