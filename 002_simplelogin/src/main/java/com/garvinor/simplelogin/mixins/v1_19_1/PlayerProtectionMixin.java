/*
 * Adds head injections to ServerPlayer that short-circuit actions for this player.
 * FmlLogin.blocked gates horse inventory, menu opening and damage, and
 * FmlLogin.restrictedConnection gates both teleportTo overloads and changeDimension. Void methods
 * are cancelled, and methods with results are given a fixed return value instead of running.
 */
package com.garvinor.simplelogin.mixins.v1_19_1;

import com.garvinor.simplelogin.adapters.v1_19_1.FmlLogin;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class PlayerProtectionMixin {
    @Inject(method = "openHorseInventory", at = @At("HEAD"), cancellable = true)
    private void simplelogin$horse(CallbackInfo ci) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * Listing both descriptors lets one handler cover the plain coordinate teleport and the
     * ServerLevel form with rotation.
     */
    @Inject(method = {"teleportTo(DDD)V", "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V"}, at = @At("HEAD"), cancellable = true)
    private void simplelogin$teleport(CallbackInfo ci) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * With remap = false, Mixin uses this Forge descriptor literally, without a mapping lookup. A
     * null return means no entity came out of the change.
     */
    @Inject(method = "changeDimension(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraftforge/common/util/ITeleporter;)Lnet/minecraft/world/entity/Entity;", at = @At("HEAD"), cancellable = true, remap = false)
    private void simplelogin$dimension(CallbackInfoReturnable<Entity> cir) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "openMenu", at = @At("HEAD"), cancellable = true)
    private void simplelogin$inventory(CallbackInfoReturnable<OptionalInt> cir) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            // An empty OptionalInt stands in for the container id, so no menu opens.
            cir.setReturnValue(OptionalInt.empty());
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void simplelogin$damage(CallbackInfoReturnable<Boolean> cir) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            // False tells the caller the damage was not applied.
            cir.setReturnValue(false);
        }
    }
}
