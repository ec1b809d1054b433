/*
 * Before PlayerList.respawn runs, calls simplelogin$allowPositionSync on the player's f_8906_
 * object, which must implement TeleportSyncAccess or the cast throws ClassCastException; the
 * injector is not cancellable, so respawn always continues.
 */
package com.garvinor.simplelogin.mixins.v1_19_2;

import com.garvinor.simplelogin.adapters.v1_19_2.TeleportSyncAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class RespawnSyncMixin {

    @Inject(method = "respawn", at = @At("HEAD"))
    private void simplelogin$allowRespawnPosition(final ServerPlayer player, final boolean alive,
            final CallbackInfoReturnable<ServerPlayer> cir) {
        ((TeleportSyncAccess) player.f_8906_).simplelogin$allowPositionSync();
    }
}
