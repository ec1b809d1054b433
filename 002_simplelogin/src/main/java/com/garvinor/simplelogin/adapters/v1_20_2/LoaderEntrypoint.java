/*
 * Registers listeners on the Forge event bus that forward server lifecycle, command registration,
 * end-of-tick, player login, logout and respawn events to one FmlLogin, and that cancel chat which
 * FmlLogin.blockedChat rejects. It declares the simplelogin.changepass permission node, whose
 * default resolver grants the node when VersionBridge.op accepts the player's m_20203_() source.
 * It also exposes permission for VersionBridge, which passes op sources and otherwise asks the
 * Forge permission API about that node alone.
 */
package com.garvinor.simplelogin.adapters.v1_20_2;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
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
     * Created in the field initializer, so its constructor sets FmlLogin.instance before any
     * listener is added.
     */
    private final FmlLogin platform = new FmlLogin();

    public LoaderEntrypoint() {
        var bus = MinecraftForge.EVENT_BUS;
        // The loader name forge is passed on to the update check in start.
        bus.addListener((ServerStartingEvent e) ->
                platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) ->
                platform.registerCommands(e.getDispatcher()));
        bus.addListener((TickEvent.ServerTickEvent e) -> {
            // Filtering on END keeps the core ticking once per server tick rather than once per
            // phase.
            if (e.phase == TickEvent.Phase.END) {
                platform.tick();
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // The instanceof pattern skips any entity that is not a ServerPlayer, so FmlLogin only
            // receives server players here.
            if (e.getEntity() instanceof ServerPlayer player) {
                platform.join(player);
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                platform.quit(player);
            }
        });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                platform.respawn(player);
            }
        });
        bus.addListener((ServerChatEvent e) -> {
            // Cancelling stops the message from being broadcast; blockedChat queues its own notice
            // to the sender.
            if (FmlLogin.blockedChat(e.getPlayer())) {
                e.setCanceled(true);
            }
        });
        // Registering the node lets PermissionAPI.getPermission resolve CHANGE_PASSWORD in
        // permission below.
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    // Granted by default to operators
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>(
            "simplelogin",
            "changepass",
            PermissionTypes.BOOLEAN,
            (player, uuid, context) -> player != null && VersionBridge.op(player.m_20203_())
    );

    /**
     * For a non-op source, any other name is refused, and so is changepass when the source has no
     * ServerPlayer entity, such as the console.
     */
    static boolean permission(CommandSourceStack source, String name) {
        if (VersionBridge.op(source)) {
            return true;
        }
        return name.equals("simplelogin.changepass")
                && source.m_81373_() instanceof ServerPlayer player
                && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
