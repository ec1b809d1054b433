/*
 * Routes the Forge server's start, stop, command registration, post-tick, player login, logout,
 * respawn and chat events to one FmlLogin instance. The platform starts work only when the
 * server-starting event passes in the server, the config directory and the "forge" label.
 * Operators pass every permission check, and other players pass only the password-change node.
 */
package com.garvinor.simplelogin.adapters.v26_1_2;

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

public final class LoaderEntrypoint {
    private final FmlLogin platform = new FmlLogin();
    /**
     * A player holds the node by default only if VersionBridge.op accepts a command source built
     * from that player. A null player gets false.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>(
            "simplelogin", "changepass", PermissionTypes.BOOLEAN,
            (player, uuid, context) -> player != null && VersionBridge.op(player.createCommandSourceStack()));

    public LoaderEntrypoint() {
        ServerStartingEvent.BUS.addListener(e -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        ServerStoppingEvent.BUS.addListener(e -> platform.stop());
        RegisterCommandsEvent.BUS.addListener(e -> platform.registerCommands(e.getDispatcher()));
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> platform.tick());
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(e -> {
            // The pattern match drops any entity that is not a ServerPlayer, so join, quit and
            // respawn only ever receive server players.
            if (e.getEntity() instanceof ServerPlayer p) platform.join(p);
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer p) platform.quit(p);
        });
        PlayerEvent.PlayerRespawnEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p);
        });
        ServerChatEvent.BUS.addListener(e -> FmlLogin.blockedChat(e.getPlayer()));
        PermissionGatherEvent.Nodes.BUS.addListener(e -> e.addNodes(CHANGE_PASSWORD));
    }

    static boolean permission(CommandSourceStack source, String name) {
        if (VersionBridge.op(source)) return true;
        // A non-operator passes only for the exact name "simplelogin.changepass" and only when the
        // source's entity is a player. For example, a source with no entity asking for that name
        // gets false before the permission API is consulted.
        return name.equals("simplelogin.changepass") && source.getEntity() instanceof ServerPlayer player
                && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
