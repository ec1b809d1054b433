/*
 * Hooks several ServerPlayer methods at their start and, when FmlLogin reports the player as held,
 * ends the call before any of its body runs. Void targets are cancelled outright. Targets with a
 * result get a neutral one instead (false, null or an empty OptionalInt), so callers see a refused
 * action rather than an exception.
 */
package com.garvinor.simplelogin.mixins.v1_20_3;

import com.garvinor.simplelogin.adapters.v1_20_3.FmlLogin;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * blocked stops menus and damage; restrictedConnection stops teleports and dimension changes.
 */
@Mixin(ServerPlayer.class)
public abstract class PlayerProtectionMixin {

    @Inject(method = "openHorseInventory", at = @At("HEAD"), cancellable = true)
    private void simplelogin$horse(CallbackInfo ci) {
        // The cast goes through Object because, to the compiler, the mixin class is not a
        // ServerPlayer. At run time this is the target player.
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * The overload with relative movements reports a refused teleport as false.
     */
    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z",
            at = @At("HEAD"), cancellable = true)
    private void simplelogin$teleportBoolean(CallbackInfoReturnable<Boolean> cir) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            // setReturnValue also cancels the call, so the teleport body never runs and the caller
            // reads false.
            cir.setReturnValue(false);
        }
    }

    /**
     * One handler serves both void overloads, each named by full descriptor so that only these two
     * are matched.
     */
    @Inject(method = {"teleportTo(DDD)V", "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDFF)V"},
            at = @At("HEAD"), cancellable = true)
    private void simplelogin$teleport(CallbackInfo ci) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            ci.cancel();
        }
    }

    /**
     * Forge's overload takes an ITeleporter, a name that is not remapped.
     */
    @Inject(method = "changeDimension(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraftforge/common/util/ITeleporter;)Lnet/minecraft/world/entity/Entity;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void simplelogin$dimension(CallbackInfoReturnable<Entity> cir) {
        if (FmlLogin.restrictedConnection((ServerPlayer) (Object) this)) {
            // null stands in for the moved entity. The dimension change body is skipped entirely.
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "openMenu", at = @At("HEAD"), cancellable = true)
    private void simplelogin$inventory(CallbackInfoReturnable<OptionalInt> cir) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            // An empty OptionalInt gives the caller no container id, so no menu is opened.
            cir.setReturnValue(OptionalInt.empty());
        }
    }

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void simplelogin$damage(CallbackInfoReturnable<Boolean> cir) {
        if (FmlLogin.blocked((ServerPlayer) (Object) this)) {
            // Returning false reports the hit as not taken. Knockback, health loss and other
            // effects in the body are skipped with it.
            cir.setReturnValue(false);
        }
    }
}
