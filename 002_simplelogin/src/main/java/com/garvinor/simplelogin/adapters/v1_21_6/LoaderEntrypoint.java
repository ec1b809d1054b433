/*
 * Routes one FmlLogin instance through Forge's event buses: server start and stop, command
 * registration, each post-tick, player login, logout and respawn, and chat. It also registers one
 * boolean permission node that the static permission check consults for non-operator players.
 */
package com.garvinor.simplelogin.adapters.v1_21_6;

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
  private final FmlLogin platform = new FmlLogin();
  /**
   * The resolver supplies the node's default: true only for a present player whose own command
   * source passes VersionBridge.op, so a non-operator lacks it unless a permission handler grants
   * it.
   */
  private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass", PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && VersionBridge.op(player.createCommandSourceStack()));

  public LoaderEntrypoint() {
    ServerStartingEvent.BUS.addListener(e -> this.platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
    ServerStoppingEvent.BUS.addListener(e -> this.platform.stop());
    RegisterCommandsEvent.BUS.addListener(e -> this.platform.registerCommands(e.getDispatcher()));
    TickEvent.ServerTickEvent.Post.BUS.addListener(e -> this.platform.tick());
    // The instanceof guard drops any entity that is not a ServerPlayer, so join, quit and respawn
    // only ever receive server-side players.
    PlayerEvent.PlayerLoggedInEvent.BUS.addListener(e -> {
      if (e.getEntity() instanceof ServerPlayer player) {
        this.platform.join(player);
      }
    });
    PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
      if (e.getEntity() instanceof ServerPlayer player) {
        this.platform.quit(player);
      }
    });
    PlayerEvent.PlayerRespawnEvent.BUS.addListener(e -> {
      if (e.getEntity() instanceof ServerPlayer player) {
        this.platform.respawn(player);
      }
    });
    ServerChatEvent.BUS.addListener(e -> FmlLogin.blockedChat(e.getPlayer()));
    PermissionGatherEvent.Nodes.BUS.addListener(e -> e.addNodes(CHANGE_PASSWORD));
  }

  /**
   * Operators pass for any name. For anyone else, only "simplelogin.changepass" can succeed, and
   * only for a ServerPlayer source holding CHANGE_PASSWORD. For example, a non-operator player
   * asking for "simplelogin.other" gets false without PermissionAPI being called.
   */
  static boolean permission(CommandSourceStack source, String name) {
    if (VersionBridge.op(source)) {
      return true;
    }
    return name.equals("simplelogin.changepass")
        && source.getEntity() instanceof ServerPlayer player
        && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
  }
}
