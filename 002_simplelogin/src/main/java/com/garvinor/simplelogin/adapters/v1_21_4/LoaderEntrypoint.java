/*
 * Connects Forge's main event bus to one shared FmlLogin instance and supplies the permission
 * check used by its commands. Lifecycle, tick, player and chat events each get a typed listener in
 * the constructor. Player events forward only ServerPlayer entities, and chat is cancelled when
 * FmlLogin reports that the sender is blocked. CHANGE_PASSWORD is handed to Forge during
 * permission gathering and queried again by permission.
 */
package com.garvinor.simplelogin.adapters.v1_21_4;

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

/**
 * Forge entry point. Bridges common Forge events into the loader-neutral platform class.
 */
public final class LoaderEntrypoint {
    /**
     * Shared by every listener, so the same instance sees start, ticks, joins, quits and stop.
     */
    private final FmlLogin platform = new FmlLogin();
    /**
     * PermissionTypes.BOOLEAN must match the field's type. The default grants only operators, and
     * a null player is denied.
     */
    private static final PermissionNode<Boolean> CHANGE_PASSWORD = new PermissionNode<>("simplelogin", "changepass",
            PermissionTypes.BOOLEAN,
            (player, playerUuid, context) -> player != null && VersionBridge.op(player.createCommandSourceStack()));

    public LoaderEntrypoint() {
        IEventBus b = MinecraftForge.EVENT_BUS;
        // Forge picks the event from each lambda's parameter type, so that declared type alone
        // decides which event the lambda receives.
        b.addListener((ServerStartingEvent e) -> platform.start(e.getServer(), FMLPaths.CONFIGDIR.get(), "forge"));
        b.addListener((ServerStoppingEvent e) -> platform.stop());
        b.addListener((RegisterCommandsEvent e) -> platform.registerCommands(e.getDispatcher()));
        b.addListener((TickEvent.ServerTickEvent e) -> {
            // This event fires at START and at END of every tick; keeping only END calls tick once
            // per tick.
            if (e.phase == TickEvent.Phase.END) platform.tick();
        });
        b.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Entities that are not a ServerPlayer are skipped, so join never sees them.
            if (e.getEntity() instanceof ServerPlayer p) platform.join(p);
        });
        b.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) platform.quit(p);
        });
        b.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) platform.respawn(p);
        });
        b.addListener((ServerChatEvent e) -> {
            // Cancels only on a true result and otherwise leaves the event as it is, so no earlier
            // cancellation is cleared.
            if (FmlLogin.blockedChat(e.getPlayer())) e.setCanceled(true);
        });
        b.addListener((PermissionGatherEvent.Nodes e) -> e.addNodes(CHANGE_PASSWORD));
    }

    /** Operators pass every check; others only get simplelogin.changepass through the Forge permission API. */
    static boolean permission(CommandSourceStack source, String name) {
        if (VersionBridge.op(source)) return true;
        // Reached only by non-operators: true needs this exact name, a ServerPlayer source and a
        // granted node, so a non-op console asking for simplelogin.changepass gets false.
        return name.equals("simplelogin.changepass")
                && source.getEntity() instanceof ServerPlayer player
                && PermissionAPI.getPermission(player, CHANGE_PASSWORD);
    }
}
