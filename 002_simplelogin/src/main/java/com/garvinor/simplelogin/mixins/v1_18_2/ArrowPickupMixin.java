/*
 * Cancels an arrow's playerTouch at its head whenever FmlLogin.blocked reports the touching
 * player, so none of playerTouch's own logic runs for that player.
 */
package com.garvinor.simplelogin.mixins.v1_18_2;

import com.garvinor.simplelogin.adapters.v1_18_2.FmlLogin;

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
        // ci.cancel() returns from playerTouch before any of its body runs; otherwise the call
        // proceeds unchanged.
        if (FmlLogin.blocked(player)) {
            ci.cancel();
        }
    }
}
