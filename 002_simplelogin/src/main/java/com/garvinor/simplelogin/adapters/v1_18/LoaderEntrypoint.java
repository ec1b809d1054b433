/*
 * Hooks Forge's event bus to the FmlLogin adapter, so server start and stop, command registration,
 * end-of-tick, player login, logout and respawn, and chat each call the matching adapter method.
 * Creating the entry point also creates the adapter, which publishes itself as FmlLogin.instance.
 * The permission check behind VersionBridge.permission also lives here and uses a node registered
 * when the class loads.
 */
package com.garvinor.simplelogin.adapters.v1_18;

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
import net.minecraftforge.server.permission.DefaultPermissionLevel;
import net.minecraftforge.server.permission.PermissionAPI;

public final class LoaderEntrypoint {
    private final FmlLogin platform = new FmlLogin();
    /**
     * Registered during class initialisation, before any constructor runs, with
     * DefaultPermissionLevel.OP as the default.
     */
    private static final String CHANGE_PASSWORD = PermissionAPI.registerNode(
            "simplelogin.changepass", DefaultPermissionLevel.OP, "Change another player's password");

    public LoaderEntrypoint() {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        bus.addListener((ServerStartingEvent e) ->
                platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        bus.addListener((ServerStoppingEvent e) -> platform.stop());
        bus.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        bus.addListener((TickEvent.ServerTickEvent e) -> {
            // The tick event fires for both phases; only END drives the core, so it ticks once per
            // server tick.
            if (e.phase == TickEvent.Phase.END) platform.tick();
        });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only ServerPlayer instances reach the adapter; other player types are ignored.
            if (e.getPlayer() instanceof ServerPlayer serverPlayer) platform.join(serverPlayer);
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getPlayer() instanceof ServerPlayer serverPlayer) platform.quit(serverPlayer);
        });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getPlayer() instanceof ServerPlayer serverPlayer) platform.respawn(serverPlayer);
        });
        bus.addListener((ServerChatEvent e) -> {
            if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true);
        });
    }

    static boolean permission(CommandSourceStack source, String name) {
        // Any source passing VersionBridge.op has every permission. Otherwise only
        // simplelogin.changepass can be granted, and only to a player source through
        // PermissionAPI; any other name or non-player source gets false.
        if (VersionBridge.op(source)) return true;
        return name.equals("simplelogin.changepass")
                && source.m_81373_() instanceof ServerPlayer player
                && PermissionAPI.hasPermission(player, CHANGE_PASSWORD);
    }
}
