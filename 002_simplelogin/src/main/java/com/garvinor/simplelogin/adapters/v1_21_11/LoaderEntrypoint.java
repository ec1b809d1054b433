/*
 * Routes Forge server events into one shared FmlLogin instance and supplies the permission check
 * its commands use. Each listener in the constructor forwards one event, and player events pass on
 * only when the entity is a ServerPlayer. CHANGE_PASSWORD is registered with Forge during
 * permission gathering and later queried by permission, so both use the same node object.
 */
package com.garvinor.simplelogin.adapters.v1_21_11;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * Forge entry point. Bridges common Forge events into the loader-neutral platform class.
 */
public final class LoaderEntrypoint {
    /**
     * All listeners close over this one instance, so state set in start is the same state that
     * tick, join, quit and stop see.
     */
    private final FmlLogin platform = new FmlLogin();
    /**
     * Static so that the static permission method can query it; its default resolver grants the
     * node only to a non-null player who is an operator.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && VersionBridge.op(player.createCommandSourceStack()));

    public LoaderEntrypoint() {
        ServerStartingEvent.BUS.addListener(event -> platform.start(event.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        ServerStoppingEvent.BUS.addListener(event -> platform.stop());
        RegisterCommandsEvent.BUS.addListener(event -> platform.registerCommands(event.getDispatcher()));
        // The Post subtype fires once after each server tick, so no phase check is needed here.
        TickEvent.ServerTickEvent.Post.BUS.addListener(event -> platform.tick());
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(event -> { if (event.getEntity() instanceof ServerPlayer player) platform.join(player); });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(event -> { if (event.getEntity() instanceof ServerPlayer player) platform.quit(player); });
        PlayerEvent.PlayerRespawnEvent.BUS.addListener(event -> { if (event.getEntity() instanceof ServerPlayer player) platform.respawn(player); });
        // The listener returns blockedChat's boolean as its result; on this cancellable bus, a
        // true return cancels the message.
        ServerChatEvent.BUS.addListener(event -> FmlLogin.blockedChat(event.getPlayer()));
        PermissionGatherEvent.Nodes.BUS.addListener(event -> event.addNodes(CHANGE_PASSWORD));
    }

    /** Operators pass every check; others only get simplelogin.changepass through the Forge permission API. */
    static boolean permission(CommandSourceStack source, String name) {
        if (VersionBridge.op(source)) return true;
        // A non-operator passes only for this exact name from a player source; for example, a
        // non-op console asking for it gets false.
        return name.equals("simplelogin.changepass")
                && source.getEntity() instanceof ServerPlayer player
                && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
