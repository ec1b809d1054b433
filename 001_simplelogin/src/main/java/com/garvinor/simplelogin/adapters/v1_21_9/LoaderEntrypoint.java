/*
 * Creates the FmlLogin platform and, when constructed, registers listeners on the NeoForge event
 * bus. The listeners forward server start, stop, tick and command registration, and player login,
 * logout and respawn, which are forwarded only for ServerPlayer entities. Chat is cancelled when
 * FmlLogin.blockedChat says so. The listeners also declare one boolean permission node for
 * changing a password. The static permission method grants every permission name at command level
 * 1 and above. Below that level it grants only simplelogin.changepass, and only through the
 * permission API for a player.
 */
package com.garvinor.simplelogin.adapters.v1_21_9;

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
     * The node's default is true only for a present player whose command source has level 1; a
     * null player gets false.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass",
            PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && player.createCommandSourceStack().hasPermission(1));

    public LoaderEntrypoint() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((ServerStartingEvent event) -> platform.start(event.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
        bus.addListener((ServerStoppingEvent event) -> platform.stop());
        bus.addListener((RegisterCommandsEvent event) -> platform.registerCommands(event.getDispatcher()));
        bus.addListener((ServerTickEvent.Post event) -> platform.tick());
        bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> { if (event.getEntity() instanceof ServerPlayer p) platform.join(p); });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> { if (event.getEntity() instanceof ServerPlayer p) platform.quit(p); });
        // Respawn is forwarded so the platform can rebind the session to the new ServerPlayer
        // object.
        bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> { if (event.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
        bus.addListener((ServerChatEvent event) -> { if (FmlLogin.blockedChat(event.getPlayer())) event.setCanceled(true); });
        bus.addListener((PermissionGatherEvent.Nodes event) -> event.addNodes(CHANGE_PASSWORD));
    }

    static boolean permission(CommandSourceStack source, String name) {
        // Level 1 or above grants any permission name.
        if (source.hasPermission(1)) return true;
        return name.equals("simplelogin.changepass") && source.getEntity() instanceof ServerPlayer player &&
                PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
