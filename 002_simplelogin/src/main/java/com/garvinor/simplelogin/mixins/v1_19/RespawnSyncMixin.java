/*
 * Before PlayerList.respawn runs, calls simplelogin$allowPositionSync on the respawning player's
 * f_8906_ field through TeleportSyncAccess. The injection is not cancellable, so respawn always
 * continues afterward.
 */
package com.garvinor.simplelogin.mixins.v1_19;

import com.garvinor.simplelogin.adapters.v1_19.TeleportSyncAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class RespawnSyncMixin {
    /**
     * The object in f_8906_ must implement TeleportSyncAccess at runtime, or the cast throws
     * ClassCastException and respawn fails.
     */
    @Inject(method = "respawn", at = @At("HEAD"))
    private void simplelogin$allowRespawnPosition(ServerPlayer player, boolean alive, CallbackInfoReturnable<ServerPlayer> cir) {
        ((TeleportSyncAccess) player.f_8906_).simplelogin$allowPositionSync();
    }
}
