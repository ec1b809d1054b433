/*
 * Hooks FmlLogin into the NeoForge event bus: server start and stop, command registration,
 * post-tick, player login, logout and respawn, and chat. It also declares the
 * simplelogin.changepass permission node and resolves named permissions for command sources
 * through that node.
 */
package com.garvinor.simplelogin.adapters.v1_21_6;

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
    * Creating this sets FmlLogin.instance, which the static hooks read.
    */
   private final FmlLogin platform = new FmlLogin();
   /**
    * By default the node is granted to players with permission level 1 or higher; it is never
    * granted when there is no player.
    */
   private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>(
      "simplelogin", "changepass", PermissionTypes.BOOLEAN, (player, uuid, context) -> player != null && player.createCommandSourceStack().hasPermission(1)
   );

   public LoaderEntrypoint() {
      IEventBus bus = NeoForge.EVENT_BUS;
      // Passes the loader's config directory; FmlLogin adds a SimpleLogin subfolder below it.
      bus.addListener((ServerStartingEvent e) -> this.platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "neoforge"));
      bus.addListener((ServerStoppingEvent e) -> this.platform.stop());
      bus.addListener((RegisterCommandsEvent e) -> this.platform.registerCommands(e.getDispatcher()));
      bus.addListener((ServerTickEvent.Post e) -> this.platform.tick());
      bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
         // Every lifecycle listener ignores entities that are not ServerPlayer.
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
            // Cancelling the event stops the message from being broadcast.
            e.setCanceled(true);
         }
      });
      bus.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
   }

   /**
    * Level 1 or higher grants every name. Below that, only simplelogin.changepass can pass, and
    * only for a player source through PermissionAPI, so any other name, or a non-player source,
    * gives false.
    */
   static boolean permission(CommandSourceStack source, String name) {
      if (source.hasPermission(1)) {
         return true;
      } else {
         return name.equals("simplelogin.changepass") && source.getEntity() instanceof ServerPlayer player
            ? PermissionAPI.getPermission(player, CHANGE_PASSWORD)
            : false;
      }
   }
}
