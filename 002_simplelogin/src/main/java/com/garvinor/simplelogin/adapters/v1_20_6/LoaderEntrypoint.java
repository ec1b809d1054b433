/*
 * Routes Forge server events to one FmlLogin instance and cancels chat that FmlLogin.blockedChat
 * flags. The routed events are server start and stop, command registration, end-of-tick updates,
 * and player login, logout and respawn. All listeners are added in the constructor. Command access
 * is decided by a helper that checks VersionBridge.op first and then a boolean permission node.
 */
package com.garvinor.simplelogin.adapters.v1_20_6;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

public final class LoaderEntrypoint {
    /**
     * Every listener below shares this one instance, so any state FmlLogin keeps is the same
     * between start, ticks, joins, quits and stop.
     */
    private final FmlLogin platform = new FmlLogin();

    public LoaderEntrypoint() {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        // start receives the running server, Forge's config directory and the loader tag "forge".
        bus.addListener((ServerStartingEvent event) -> platform.start(event.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        bus.addListener((ServerStoppingEvent event) -> platform.stop());
        bus.addListener((RegisterCommandsEvent event) -> platform.registerCommands(event.getDispatcher()));
        bus.addListener((TickEvent.ServerTickEvent event) -> {
            // ServerTickEvent fires in both the START and END phases of each tick. Checking for
            // END keeps tick() to one call per server tick.
            if (event.phase == TickEvent.Phase.END) platform.tick();
        });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // Only ServerPlayer entities are passed to FmlLogin; any other entity is ignored.
            if (event.getEntity() instanceof ServerPlayer player) {
                platform.join(player);
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                platform.quit(player);
            }
        });
        bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                platform.respawn(player);
            }
        });
        bus.addListener((ServerChatEvent event) -> {
            if (FmlLogin.blockedChat(event.getPlayer())) {
                event.setCanceled(true);
            }
        });
        bus.addListener((PermissionGatherEvent.Nodes event) -> event.addNodes(CHANGE_PASSWORD));
    }
    /**
     * Default value: false when no online player is given, otherwise whatever VersionBridge.op
     * returns for that player's own command source.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN, (player, playerUuid, contexts) -> player != null && VersionBridge.op(player.createCommandSourceStack()));
    static boolean permission(CommandSourceStack source, String name) {
        if (VersionBridge.op(source)) return true;
        // Any source passing VersionBridge.op is allowed. Otherwise only the name
        // "simplelogin.changepass" from a player entity reaches the node, so any other name, or a
        // non-player source, yields false.
        return name.equals("simplelogin.changepass") && source.getEntity() instanceof ServerPlayer player && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
