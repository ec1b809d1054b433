/*
 * Wires Forge event-bus events to FmlLogin: server start and stop drive the platform's life cycle,
 * command registration and ticks are forwarded to it, and login, logout and respawn events update
 * its player wrappers. Chat from blocked players is cancelled here. The class also registers the
 * one permission node used for changing another player's password and answers permission checks
 * for VersionBridge.
 */
package com.garvinor.simplelogin.adapters.v1_17_1;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fmlserverevents.FMLServerStartingEvent;
import net.minecraftforge.fmlserverevents.FMLServerStoppingEvent;
import net.minecraftforge.server.permission.DefaultPermissionLevel;
import net.minecraftforge.server.permission.PermissionAPI;

public final class LoaderEntrypoint {
  private final FmlLogin platform = new FmlLogin();
  /**
   * Registered once when the class loads; operators hold it by default, and other players get it
   * only through the permission API.
   */
  private static final String CHANGE_PASSWORD = PermissionAPI.registerNode("simplelogin.changepass", DefaultPermissionLevel.OP, "Change another player's password");

  public LoaderEntrypoint() {
    IEventBus bus = MinecraftForge.EVENT_BUS;
    bus.addListener((FMLServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
    bus.addListener((FMLServerStoppingEvent e) -> platform.stop());
    bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
    // The tick event fires in two phases, and only the END phase is forwarded, so the core ticks
    // once per server tick.
    bus.addListener((TickEvent.ServerTickEvent e) -> { if (e.phase == TickEvent.Phase.END) platform.tick(); });
    bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
        // Non-ServerPlayer players are skipped, here and in the logout and respawn listeners.
        if (e.getPlayer() instanceof ServerPlayer p) platform.join(p);
    });
    bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
        if (e.getPlayer() instanceof ServerPlayer p) platform.quit(p);
    });
    bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
        if (e.getPlayer() instanceof ServerPlayer p) platform.respawn(p);
    });
    bus.addListener((ServerChatEvent e) -> {
        if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true);
    });
}

  /**
   * Operator sources pass every node. For other sources, only simplelogin.changepass can be true,
   * and only for a player source granted it through the permission API.
   */
  static boolean permission(CommandSourceStack source, String name) {
    if (VersionBridge.op(source)) return true;
    return name.equals("simplelogin.changepass") && source.m_81373_() instanceof ServerPlayer player
        && PermissionAPI.hasPermission(player, CHANGE_PASSWORD);
  }
}
