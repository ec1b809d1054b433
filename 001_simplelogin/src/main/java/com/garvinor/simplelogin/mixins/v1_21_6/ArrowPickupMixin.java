/*
 * Keeps players that FmlLogin reports as blocked away from arrow touch handling: the injection
 * runs at the head of AbstractArrow.playerTouch and cancels the call before any of its own code
 * runs.
 */
package com.garvinor.simplelogin.mixins.v1_21_6;

import com.garvinor.simplelogin.adapters.v1_21_6.FmlLogin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class ArrowPickupMixin {

    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void simplelogin$pickup(Player player, CallbackInfo ci) {
        // Players who are not blocked fall through, and the touch goes on unchanged.
        if (FmlLogin.blocked(player)) {
            ci.cancel();
        }
    }
}
