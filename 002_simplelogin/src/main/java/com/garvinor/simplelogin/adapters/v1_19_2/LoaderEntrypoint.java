/*
 * Connects the mod to Forge's event bus and hands each event to one FmlLogin. Server start builds
 * the core, and stop closes it. Commands register through the dispatcher, and login, logout and
 * respawn keep the player map current. Chat is cancelled while the player is blocked. Tick runs
 * once per server tick.
 */
package com.garvinor.simplelogin.adapters.v1_19_2;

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
	 * By default, the node is granted only to a non-null player who passes the same check
	 * VersionBridge.op uses.
	 */
	private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass",
			PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && player.m_20203_().m_6761_(1));

	/**
	 * The FmlLogin constructor sets FmlLogin.instance, so the static chat and command hooks use
	 * this platform as soon as the entrypoint exists.
	 */
	private final FmlLogin platform = new FmlLogin();

	public LoaderEntrypoint() {
		var bus = MinecraftForge.EVENT_BUS;
		bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
		bus.addListener((ServerStoppingEvent e) -> platform.stop());
		bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
		bus.addListener((TickEvent.ServerTickEvent e) -> {
			// A server tick event fires in two phases, and this filter makes core.tick run once
			// per tick.
			if (e.phase == TickEvent.Phase.END) platform.tick();
		});
		bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
			if (e.getEntity() instanceof ServerPlayer p) platform.join(p);
		});
		bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
			if (e.getEntity() instanceof ServerPlayer p) platform.quit(p);
		});
		bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
			if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p);
		});
		bus.addListener((ServerChatEvent e) -> {
			if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true);
		});
		// The node must be added here before PermissionAPI.getPermission can look it up.
		bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
	}

	/**
	 * A source that passes the op check gets every permission. Below that, only
	 * "simplelogin.changepass" can be granted, and only to a player through the permission node.
	 * The console and other non-player sources are refused.
	 */
	static boolean permission(CommandSourceStack source, String name) {
		if (source.m_6761_(1)) return true;
		return name.equals("simplelogin.changepass") && source.m_81373_() instanceof ServerPlayer player
				&& PermissionAPI.getPermission(player, CHANGE_PASSWORD);
	}
}
