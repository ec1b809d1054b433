/*
 * Before PlayerList.respawn runs, calls simplelogin$allowPositionSync on the player's f_8906_
 * object through TeleportSyncAccess, which that object's class must implement or the cast throws.
 */
package com.garvinor.simplelogin.mixins.v1_20_4;

import com.garvinor.simplelogin.adapters.v1_20_4.TeleportSyncAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class RespawnSyncMixin {
    /**
     * Not cancellable: it only prepares state and always lets respawn continue.
     */
    @Inject(method = "respawn", at = @At("HEAD"))
    private void simplelogin$allowRespawnPosition(ServerPlayer player, boolean alive, CallbackInfoReturnable<ServerPlayer> cir) {
        ((TeleportSyncAccess) player.f_8906_).simplelogin$allowPositionSync();
    }
}
