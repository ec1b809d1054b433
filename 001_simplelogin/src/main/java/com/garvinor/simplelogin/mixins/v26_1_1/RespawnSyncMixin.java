package com.garvinor.simplelogin.mixins.v26_1_1;

import com.garvinor.simplelogin.adapters.v26_1_1.TeleportSyncAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class RespawnSyncMixin {

    /**
     * Runs at the start of every respawn and never cancels it. It only lets a position sync
     * through on the original player's connection listener. respawn takes the removal reason of
     * the old player in this version.
     */
    @Inject(method = "respawn", at = @At("HEAD"))
    private void simplelogin$allowRespawnPosition(
        ServerPlayer original, boolean keepAll, Entity.RemovalReason reason,
        CallbackInfoReturnable<ServerPlayer> cir
    ) {
        ((TeleportSyncAccess) original.connection).simplelogin$allowPositionSync();
    }
}
