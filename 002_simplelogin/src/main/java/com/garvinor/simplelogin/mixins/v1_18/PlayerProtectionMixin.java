/*
 * Guards a server player by checking FmlLogin at the head of several methods. Opening the horse
 * inventory, opening menus and taking damage are gated by FmlLogin.blocked. Both teleport
 * overloads and the dimension change are gated by FmlLogin.restrictedConnection. Void methods are
 * cancelled outright. Methods that return a value get a substitute result instead, and setting
 * that result also cancels the call.
 */
package com.garvinor.simplelogin.mixins.v1_18;

import com.garvinor.simplelogin.adapters.v1_18.FmlLogin;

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
     * Two descriptors pick out the coordinate-only overload and the overload that also takes a
     * level and a rotation, so both are covered by one handler.
     */
    @Inject(method = {
            "teleportTo(DDD)V",
            "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V"
    }, at = @At("HEAD"), cancellable = true)
    private void simplelogin$teleport(CallbackInfo ci) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * remap = false keeps this descriptor, which names a Forge teleporter type, as written instead
     * of looking it up in the mappings.
     */
    @Inject(method = "changeDimension(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraftforge/common/util/ITeleporter;)Lnet/minecraft/world/entity/Entity;", at = @At("HEAD"), cancellable = true, remap = false)
    private void simplelogin$dimension(CallbackInfoReturnable<Entity> cir) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            // Returns null in place of the entity in the new dimension, and the player stays where
            // they are.
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "openMenu", at = @At("HEAD"), cancellable = true)
    private void simplelogin$inventory(CallbackInfoReturnable<OptionalInt> cir) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            // An empty result means no container id is handed back, and the menu is not opened.
            cir.setReturnValue(OptionalInt.empty());
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void simplelogin$damage(CallbackInfoReturnable<Boolean> cir) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            // Returning false reports that no damage was taken, and the original hurt logic is
            // skipped.
            cir.setReturnValue(false);
        }
    }
}
