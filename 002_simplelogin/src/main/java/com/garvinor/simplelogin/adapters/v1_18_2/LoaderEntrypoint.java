/*
 * Wires an FmlLogin to Forge's event bus on construction. Server start and stop drive the core's
 * lifecycle, and command registration installs the login commands. End-of-tick events drive the
 * core's tick, and login, logout and respawn events keep the player map current. Chat from blocked
 * players is cancelled. The class also registers one boolean permission node and answers
 * permission queries for the core.
 */
package com.garvinor.simplelogin.adapters.v1_18_2;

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
     * Constructing it sets FmlLogin.instance, so the static hooks see this object as soon as the
     * entrypoint exists.
     */
    private final FmlLogin platform = new FmlLogin();
    /**
     * The default resolver grants the node only to a present player who passes the op check; with
     * no player it gives false.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass",
        PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && VersionBridge.op(player.m_20203_()));

    public LoaderEntrypoint() {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        // Only the END phase is handled, so the core ticks once per server tick rather than twice.
        bus.addListener((TickEvent.ServerTickEvent e) -> { if (e.phase == TickEvent.Phase.END) platform.tick(); });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getPlayer() instanceof ServerPlayer p) platform.join(p); });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getPlayer() instanceof ServerPlayer p) platform.quit(p); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getPlayer() instanceof ServerPlayer p) platform.respawn(p); });
        bus.addListener((ServerChatEvent e) -> { if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true); });
        bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    static boolean permission(CommandSourceStack source, String name) {
        // Ops pass every check. Otherwise only simplelogin.changepass is recognised, and only for
        // player sources through the Forge permission API; everything else is denied.
        if (VersionBridge.op(source)) return true;
        if (name.equals("simplelogin.changepass") && source.m_81373_() instanceof ServerPlayer player) return PermissionAPI.getPermission(player, CHANGE_PASSWORD);
        return false;
    }
}
