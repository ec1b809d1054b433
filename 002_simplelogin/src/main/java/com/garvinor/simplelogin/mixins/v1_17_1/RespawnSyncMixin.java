/*
 * Before the player list respawns a player, tells the player's f_8906_ object, through
 * TeleportSyncAccess, to allow position sync. The hook only adds this side effect and never
 * cancels the respawn.
 */
package com.garvinor.simplelogin.mixins.v1_17_1;

import com.garvinor.simplelogin.adapters.v1_17_1.TeleportSyncAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class RespawnSyncMixin {
    /**
     * At HEAD the call comes before all of respawn's own logic, whatever the alive flag; the cast
     * succeeds only if f_8906_'s runtime class implements TeleportSyncAccess.
     */
    @Inject(method = "respawn", at = @At("HEAD"))
    private void simplelogin$allowRespawnPosition(ServerPlayer player, boolean alive, CallbackInfoReturnable<ServerPlayer> cir) {
        ((TeleportSyncAccess) player.f_8906_).simplelogin$allowPositionSync();
    }
}
