/*
 * Before method_14556 of class_3324 runs, reopens the one-shot pass on the player's field_13987.
 * The next method_14360 call there then skips PacketMixin's filter.
 */
package com.garvinor.simplelogin.fabric.mixin;

import com.garvinor.simplelogin.fabric.TeleportSyncAccess;

import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Not cancellable and changes no value. The cast depends on field_13987 being a class_3244, which
 * PacketMixin makes implement TeleportSyncAccess.
 */
@Mixin(class_3324.class)
public abstract class RespawnSyncMixin {
    // Lets the position sync sent during respawn through the teleport filter.
    @Inject(method = "method_14556", at = @At("HEAD"))
    private void simplelogin$allowRespawnPosition(class_3222 player, boolean alive, class_1297.class_5529 reason, CallbackInfoReturnable<class_3222> cir) {
        ((TeleportSyncAccess) player.field_13987).simplelogin$allowPositionSync();
    }
}
