/*
 * Guards several ServerPlayer actions at method head. Horse inventory, menus and damage are
 * stopped when FmlLogin.blocked reports the player; both teleportTo overloads and changeDimension
 * are stopped when FmlLogin.restrictedConnection does. Void targets are cancelled outright, while
 * value-returning ones get a substitute return value, which also cancels them.
 */
package com.garvinor.simplelogin.mixins.v1_18_1;

import com.garvinor.simplelogin.adapters.v1_18_1.FmlLogin;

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
    private void simplelogin$horse(final CallbackInfo ci) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * One handler serves both overloads, named by full descriptor; it takes only the callback,
     * since the two overloads' arguments differ.
     */
    @Inject(method = {"teleportTo(DDD)V", "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V"}, at = @At("HEAD"), cancellable = true)
    private void simplelogin$teleport(final CallbackInfo ci) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * With remap = false Mixin uses this name and Forge ITeleporter descriptor as written. A
     * restricted player gets null back in place of an Entity.
     */
    @Inject(method = "changeDimension(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraftforge/common/util/ITeleporter;)Lnet/minecraft/world/entity/Entity;", at = @At("HEAD"), cancellable = true, remap = false)
    private void simplelogin$dimension(final CallbackInfoReturnable<Entity> cir) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            cir.setReturnValue(null);
        }
    }

    /**
     * Callers receive OptionalInt.empty() in place of the value openMenu would compute.
     */
    @Inject(method = "openMenu", at = @At("HEAD"), cancellable = true)
    private void simplelogin$inventory(final CallbackInfoReturnable<OptionalInt> cir) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            cir.setReturnValue(OptionalInt.empty());
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void simplelogin$damage(final CallbackInfoReturnable<Boolean> cir) {
        // hurt's body is skipped and it reports false to its caller.
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
