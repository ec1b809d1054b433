/*
 * Routes Forge server events to one FmlLogin instance, using each event type's own BUS rather than
 * a shared bus. The routed events are server start and stop, command registration, post-tick
 * updates, and player login, logout and respawn. Chat that FmlLogin.blockedChat flags is
 * cancelled. Command access is decided by a helper that checks VersionBridge.op first and then a
 * boolean permission node.
 */
package com.garvinor.simplelogin.adapters.v1_21_10;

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
    /**
     * Every listener shares this instance, so FmlLogin state carries across start, ticks, joins,
     * quits and stop.
     */
    private final FmlLogin platform = new FmlLogin();

    public LoaderEntrypoint() {
        // start receives the server, Forge's config directory and the loader tag "forge".
        ServerStartingEvent.BUS.addListener(event -> platform.start(event.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        ServerStoppingEvent.BUS.addListener(event -> platform.stop());
        RegisterCommandsEvent.BUS.addListener(event -> platform.registerCommands(event.getDispatcher()));
        // Listening on ServerTickEvent.Post alone gives one tick() call per server tick without
        // any phase check.
        TickEvent.ServerTickEvent.Post.BUS.addListener(event -> platform.tick());
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(event -> {
            // Non-ServerPlayer entities are ignored.
            if (event.getEntity() instanceof ServerPlayer player) {
                platform.join(player);
            }
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                platform.quit(player);
            }
        });
        PlayerEvent.PlayerRespawnEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                platform.respawn(player);
            }
        });
        // Returning true cancels the chat message.
        ServerChatEvent.BUS.addListener(event -> FmlLogin.blockedChat(event.getPlayer()));
        PermissionGatherEvent.Nodes.BUS.addListener(event -> event.addNodes(CHANGE_PASSWORD));
    }
    /**
     * Default value: false with no online player, otherwise VersionBridge.op applied to that
     * player's command source.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN, (player, playerUuid, contexts) -> player != null && VersionBridge.op(player.createCommandSourceStack()));
    static boolean permission(CommandSourceStack source, String name) {
        if (VersionBridge.op(source)) return true;
        // VersionBridge.op passing allows any name. Otherwise only "simplelogin.changepass" from a
        // player entity consults the node; other names or non-player sources get false.
        return name.equals("simplelogin.changepass") && source.getEntity() instanceof ServerPlayer player && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
