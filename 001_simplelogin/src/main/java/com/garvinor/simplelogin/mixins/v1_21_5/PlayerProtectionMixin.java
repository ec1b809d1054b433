package com.garvinor.simplelogin.mixins.v1_21_5;

import com.garvinor.simplelogin.adapters.v1_21_5.FmlLogin;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocked players cannot open menus or take damage. Players on a restricted connection cannot
 * teleport or change dimension.
 */
@Mixin(ServerPlayer.class)
public abstract class PlayerProtectionMixin {

    @Inject(method = "openHorseInventory", at = @At("HEAD"), cancellable = true)
    private void simplelogin$horse(CallbackInfo ci) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * The boolean overload, which takes a camera flag in this version, is matched by full
     * descriptor and reports the refused teleport as false.
     */
    @Inject(method =
        "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FFZ)Z",
        at = @At("HEAD"), cancellable = true)
    private void simplelogin$teleportBoolean(CallbackInfoReturnable<Boolean> cir) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * The void overload is cancelled outright, since there is no result to report.
     */
    @Inject(method = "teleportTo(DDD)V", at = @At("HEAD"), cancellable = true)
    private void simplelogin$teleport(CallbackInfo ci) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * Dimension changes go through teleport(TeleportTransition) in this version.
     */
    @Inject(method =
        "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/server/level/ServerPlayer;",
        at = @At("HEAD"), cancellable = true)
    private void simplelogin$dimension(
        CallbackInfoReturnable<ServerPlayer> cir
    ) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            // A null result tells the caller that no dimension change took place.
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "openMenu", at = @At("HEAD"), cancellable = true)
    private void simplelogin$inventory(
        CallbackInfoReturnable<OptionalInt> cir
    ) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            // An empty OptionalInt tells the caller that no menu was opened.
            cir.setReturnValue(OptionalInt.empty());
        }
    }

    /**
     * Damage reaches a server player through hurtServer in this version.
     */
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void simplelogin$damage(CallbackInfoReturnable<Boolean> cir) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            // A false result means the hit is treated as not applied.
            cir.setReturnValue(false);
        }
    }
}
