/*
 * Wires the Forge event bus to a single FmlLogin: server start and stop, command registration,
 * end-of-tick, login, logout and respawn are forwarded. Chat is cancelled while
 * FmlLogin.blockedChat says so, and the simplelogin changepass node is registered. It also
 * resolves SimpleLogin permission checks for command sources, which VersionBridge.permission
 * delegates here.
 */
package com.garvinor.simplelogin.adapters.v1_19_3;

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
    private final FmlLogin platform = new FmlLogin();
    /**
     * By default the node is granted only to a player whose source passes VersionBridge.op; a null
     * player gets false.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && VersionBridge.op(player.m_20203_()));
    public LoaderEntrypoint() {
        var bus = MinecraftForge.EVENT_BUS;
        bus.<ServerStartingEvent>addListener(e -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        bus.<ServerStoppingEvent>addListener(e -> platform.stop());
        bus.<RegisterCommandsEvent>addListener(e -> platform.registerCommands(e.getDispatcher()));
        // Only the END phase is forwarded, so the core ticks once per server tick instead of once
        // for each phase.
        bus.<TickEvent.ServerTickEvent>addListener(e -> { if (e.phase == TickEvent.Phase.END) platform.tick(); });
        bus.<PlayerEvent.PlayerLoggedInEvent>addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
        bus.<PlayerEvent.PlayerLoggedOutEvent>addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
        bus.<PlayerEvent.PlayerRespawnEvent>addListener(e -> { if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
        bus.<ServerChatEvent>addListener(e -> { if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true); });
        bus.<PermissionGatherEvent.Nodes>addListener(e -> e.addNodes(CHANGE_PASSWORD));
    }
    /**
     * Op sources pass every node. Other sources pass only simplelogin.changepass, and only when
     * they are a player and PermissionAPI grants the node; anything else returns false.
     */
    static boolean permission(CommandSourceStack source, String node) { if (VersionBridge.op(source)) return true; return node.equals("simplelogin.changepass") && source.m_81373_() instanceof ServerPlayer player && PermissionAPI.getPermission(player, CHANGE_PASSWORD); }
}
