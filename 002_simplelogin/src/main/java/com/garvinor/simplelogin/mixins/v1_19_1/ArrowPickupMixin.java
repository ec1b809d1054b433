/*
 * Injects at the head of AbstractArrow.playerTouch and cancels the call whenever FmlLogin.blocked
 * reports the touching player, so the arrow's remaining touch logic is skipped for them.
 */
package com.garvinor.simplelogin.mixins.v1_19_1;

import com.garvinor.simplelogin.adapters.v1_19_1.FmlLogin;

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
        if (FmlLogin.blocked(player)) {
            // Cancelling here exits the void target before its original body runs.
            ci.cancel();
        }
    }
}
