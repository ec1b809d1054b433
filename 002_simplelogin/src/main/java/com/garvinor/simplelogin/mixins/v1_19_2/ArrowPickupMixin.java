/*
 * Stops a player whom FmlLogin.blocked reports from picking up arrows, by cancelling
 * AbstractArrow.playerTouch at its head so none of its body runs.
 */
package com.garvinor.simplelogin.mixins.v1_19_2;

import com.garvinor.simplelogin.adapters.v1_19_2.FmlLogin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class ArrowPickupMixin {

    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void simplelogin$pickup(final Player player, final CallbackInfo ci) {
        // Cancelling before the body runs leaves the arrow as it was for later touches.
        if (FmlLogin.blocked(player)) {
            ci.cancel();
        }
    }
}
