/*
 * Registers listeners on the NeoForge event bus that drive one FmlLogin through server start,
 * ticks, stop, command registration, player login, logout and respawn, and chat cancellation. It
 * also declares a change-password permission node. The static permission method serves
 * VersionBridge.permission.
 */
package com.garvinor.simplelogin.adapters.v26_1_1;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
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
     * The default resolver grants the node only to an online player with moderator command
     * permission. When no player object is given, it resolves to false.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN,
            (player, uuid, context) -> player != null && VersionBridge.op(player.createCommandSourceStack()));

    public LoaderEntrypoint() {
        var bus = NeoForge.EVENT_BUS;
        // The config root comes from the loader's config directory, and "neoforge" is passed as
        // the loader name to the update check.
        bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        bus.addListener((ServerTickEvent.Post e) -> platform.tick());
        // Entities that are not server players are ignored in this listener and the next two.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
        // Cancelling the event stops the chat message when FmlLogin reports the sender as blocked.
        bus.addListener((ServerChatEvent e) -> { if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true); });
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    /**
     * Operators pass any node. For everyone else, only "simplelogin.changepass" is resolved,
     * through PermissionAPI and only for player sources. Every other node, and every non-player
     * non-operator source, gets false.
     */
    static boolean permission(CommandSourceStack source, String node) {
        if (VersionBridge.op(source)) return true;
        return node.equals("simplelogin.changepass") && source.getEntity() instanceof ServerPlayer p
                && PermissionAPI.getPermission(p, CHANGE_PASSWORD);
    }
}
