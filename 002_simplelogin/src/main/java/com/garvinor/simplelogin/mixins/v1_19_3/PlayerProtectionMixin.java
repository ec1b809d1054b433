/*
 * Shields a ServerPlayer through five head injections: when FmlLogin.blocked reports the player,
 * opening a horse inventory or a menu is refused and damage is ignored; when
 * FmlLogin.restrictedConnection reports it, both teleportTo overloads and changeDimension are cut
 * off. Each injector either cancels a void target or forces the value the target returns on
 * refusal.
 */
package com.garvinor.simplelogin.mixins.v1_19_3;

import com.garvinor.simplelogin.adapters.v1_19_3.FmlLogin;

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
        // The cast through Object is how a mixin reaches the ServerPlayer instance it is applied
        // to, since the mixin class itself is not a ServerPlayer.
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * Both overloads are named by descriptor, so the three-coordinate and the level-plus-rotation
     * variants are each gated.
     */
    @Inject(method = {"teleportTo(DDD)V", "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V"},
            at = @At("HEAD"), cancellable = true)
    private void simplelogin$teleport(final CallbackInfo ci) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * remap = false keeps this method name as written instead of mapping it; on refusal the method
     * returns null instead of an entity.
     */
    @Inject(method = "changeDimension(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraftforge/common/util/ITeleporter;)Lnet/minecraft/world/entity/Entity;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void simplelogin$dimension(final CallbackInfoReturnable<Entity> cir) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "openMenu", at = @At("HEAD"), cancellable = true)
    private void simplelogin$inventory(final CallbackInfoReturnable<OptionalInt> cir) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            // The menu is never opened and the caller receives OptionalInt.empty().
            cir.setReturnValue(OptionalInt.empty());
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void simplelogin$damage(final CallbackInfoReturnable<Boolean> cir) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            // Returning false makes hurt report that no damage was applied, and none of its body
            // runs.
            cir.setReturnValue(false);
        }
    }
}
