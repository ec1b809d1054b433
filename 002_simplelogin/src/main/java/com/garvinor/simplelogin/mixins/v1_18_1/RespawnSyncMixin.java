/*
 * Before PlayerList.respawn runs, calls simplelogin$allowPositionSync on the respawning player's
 * f_8906_. It does this unconditionally and without cancelling, so respawn always proceeds.
 */
package com.garvinor.simplelogin.mixins.v1_18_1;

import com.garvinor.simplelogin.adapters.v1_18_1.TeleportSyncAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * At run time f_8906_'s object must implement TeleportSyncAccess, or the cast throws
 * ClassCastException before respawn's own body starts.
 */
@Mixin(PlayerList.class)
public abstract class RespawnSyncMixin {
    // Let the respawn position reach the client even while the player is restricted
    @Inject(method = "respawn", at = @At("HEAD"))
    private void simplelogin$allowRespawnPosition(final ServerPlayer player, final boolean alive, final CallbackInfoReturnable<ServerPlayer> cir) {
        ((TeleportSyncAccess) player.f_8906_).simplelogin$allowPositionSync();
    }
}
