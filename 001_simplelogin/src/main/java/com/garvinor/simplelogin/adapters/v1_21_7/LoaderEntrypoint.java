/*
 * The constructor builds the FmlLogin adapter and subscribes it on the NeoForge event bus to
 * server start and stop, command registration, ticks, player login, logout and respawn, chat and
 * permission gathering. It also defines the changepass permission node and the permission rule
 * that VersionBridge delegates to.
 */
package com.garvinor.simplelogin.adapters.v1_21_7;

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
  /**
   * Building FmlLogin sets FmlLogin.instance, which the static checks read.
   */
  private final FmlLogin platform = new FmlLogin();
  public LoaderEntrypoint() {
    IEventBus bus = NeoForge.EVENT_BUS;
    bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
    bus.addListener((ServerStoppingEvent e) -> platform.stop());
    bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
    // Post fires after each server tick, so core.tick runs once per tick.
    bus.addListener((ServerTickEvent.Post e) -> platform.tick());
    bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
    bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
    bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
    // Cancelling the event stops the message from being sent on.
    bus.addListener((ServerChatEvent e) -> { if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true); });
    // The node has to be added while nodes are gathered so PermissionAPI can resolve it later.
    bus.addListener((PermissionGatherEvent.Nodes event) -> event.addNodes(CHANGE_PASSWORD));
  }
  /**
   * By default only a present player with permission level 1 or more gets the node; a null player
   * gets false.
   */
  private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN,
    (player, uuid, context) -> player != null && player.createCommandSourceStack().hasPermission(1));
  /**
   * Level 1 grants every permission; otherwise only "simplelogin.changepass" can be granted, and
   * only to a player source through PermissionAPI.
   */
  static boolean permission(CommandSourceStack source, String name) { return source.hasPermission(1) || name.equals("simplelogin.changepass") && source.getEntity() instanceof ServerPlayer player && PermissionAPI.getPermission(player, CHANGE_PASSWORD); }
}
