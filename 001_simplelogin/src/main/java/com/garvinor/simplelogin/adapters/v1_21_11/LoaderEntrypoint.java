/*
 * Wires the FmlLogin platform into NeoForge. The constructor creates the platform, which becomes
 * the shared instance. It then subscribes lambdas on the NeoForge event bus that forward server
 * start and stop, command registration, each post-tick, player login, logout and respawn, and chat
 * to the platform. It also registers a boolean change-password node, which the static permission
 * check consults for non-operators.
 */
package com.garvinor.simplelogin.adapters.v1_21_11;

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
 /** Platform is shared by events and mixins. */
 private final FmlLogin platform = new FmlLogin();
 /**
  * The default resolver grants the node only when a player is present and VersionBridge.op holds
  * for that player's command source.
  */
 private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && VersionBridge.op(player.createCommandSourceStack()));

 public LoaderEntrypoint() {
  IEventBus bus = NeoForge.EVENT_BUS;
  // The core's data goes under the loader's config directory, and "neoforge" names the loader for
  // the update check.
  bus.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
  bus.addListener((ServerStoppingEvent e) -> platform.stop());
  bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
  bus.addListener((ServerTickEvent.Post e) -> platform.tick());
  bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.join(p); });
  bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.quit(p); });
  bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p); });
  // Cancelling the event keeps a blocked player's message from being broadcast.
  bus.addListener((ServerChatEvent e) -> { if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true); });
  bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
 }

 /** Operators pass every check; otherwise only the change-password node is consulted. */
 static boolean permission(CommandSourceStack source, String name) {
  if (VersionBridge.op(source)) return true;
  // A non-operator needs this exact name and a ServerPlayer source, so sources without a player
  // are refused unless they are operators.
  return name.equals("simplelogin.changepass")
   && source.getEntity() instanceof ServerPlayer player
   && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
 }
}
