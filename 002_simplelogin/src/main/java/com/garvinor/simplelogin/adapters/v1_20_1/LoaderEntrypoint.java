/*
 * Wires Forge server events to one FmlLogin: server start and stop, command registration, the end
 * phase of every server tick, player login, logout and respawn are each forwarded as a single
 * call. Chat is cancelled whenever FmlLogin.blockedChat reports the player blocked. The class also
 * registers the simplelogin.changepass permission node. Its static permission method lets through
 * any source that passes m_6761_(1); for any other source it consults the Forge permission API,
 * and only for that one node.
 */
package com.garvinor.simplelogin.adapters.v1_20_1;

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
     * Field initializers run before the constructor body, so this object exists before any
     * listener is added, and every lambda below shares it.
     */
    private final FmlLogin platform = new FmlLogin();

    public LoaderEntrypoint() {
        var bus = MinecraftForge.EVENT_BUS;
        // The config directory comes from FML, and the loader name is the fixed string forge.
        bus.addListener((ServerStartingEvent e) ->
                platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) ->
                platform.registerCommands(e.getDispatcher()));
        bus.addListener((TickEvent.ServerTickEvent e) -> {
            // ServerTickEvent fires in both START and END phases, so filtering on END makes tick
            // run once per server tick instead of twice.
            if (e.phase == TickEvent.Phase.END) {
                platform.tick();
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Login, logout and respawn events carry a general player entity; the pattern match
            // forwards only ServerPlayer instances and ignores anything else.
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
            if (FmlLogin.blockedChat(e.getPlayer())) {
                e.setCanceled(true);
            }
        });
        // Adding the node here makes it known to the permission API before permission() asks about
        // it.
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    // Granted by default to players with permission level 1 or higher
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>(
            "simplelogin",
            "changepass",
            PermissionTypes.BOOLEAN,
            (player, uuid, context) -> player != null && player.m_20203_().m_6761_(1)
    );

    /**
     * Example: a source with no entity that fails m_6761_(1) and asks for simplelogin.changepass
     * gets false, because the instanceof test fails; any other name fails at once.
     */
    static boolean permission(CommandSourceStack source, String name) {
        if (source.m_6761_(1)) {
            return true;
        }
        return name.equals("simplelogin.changepass")
                && source.m_81373_() instanceof ServerPlayer player
                && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
