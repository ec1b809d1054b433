/*
 * Hooks the adapter into NeoForge's game event bus. Server start and stop, command registration,
 * post-tick, and player login, logout and respawn are passed to FmlLogin, and chat is cancelled
 * when FmlLogin.blockedChat says so. A boolean node for changing passwords is registered during
 * permission gathering and checked in permission. Constructing this class builds the adapter,
 * which makes it FmlLogin.instance.
 */
package com.garvinor.simplelogin.adapters.v26_2;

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
     * Built in the static block, so it exists before any permission gathering adds it.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD;

    public LoaderEntrypoint() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((ServerStartingEvent e) -> {
            this.platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge");
        });
        bus.addListener((ServerStoppingEvent e) -> {
            this.platform.stop();
        });
        bus.addListener((RegisterCommandsEvent e) -> {
            this.platform.registerCommands(e.getDispatcher());
        });
        bus.addListener((ServerTickEvent.Post e) -> {
            this.platform.tick();
        });
        // Non-server player entities are ignored for login, logout and respawn.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                this.platform.join(p);
            }

        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                this.platform.quit(p);
            }

        });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                this.platform.respawn(p);
            }

        });
        bus.addListener((ServerChatEvent e) -> {
            if (FmlLogin.blockedChat(e.getPlayer())) {
                e.setCanceled(true);
            }

        });
        bus.addListener((PermissionGatherEvent.Nodes e) -> {
            e.addNodes(CHANGE_PASSWORD);
        });
    }

    /**
     * Operators pass every name. Others pass only "simplelogin.changepass", only as a player
     * source, and only when PermissionAPI grants CHANGE_PASSWORD; a console without moderator
     * level always gets false.
     */
    static boolean permission(CommandSourceStack s, String name) {
        return VersionBridge.op(s) ? true : name.equals("simplelogin.changepass") && s.getEntity() instanceof ServerPlayer && PermissionAPI.getPermission((ServerPlayer)s.getEntity(), CHANGE_PASSWORD);
    }

    static {
        // Granted to operators unless a permission handler says otherwise
        CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN, (player, uuid, context) -> {
            // With no online player, as in a lookup by UUID alone, the default is false.
            return player != null && VersionBridge.op(player.createCommandSourceStack());
        });
    }
}
