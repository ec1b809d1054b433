/*
 * Stops a player from picking up an arrow while FmlLogin.blocked reports that player as blocked.
 * The check runs at the start of the arrow's touch handling, so the touch is cancelled before any
 * of the game's own logic runs.
 */
package com.garvinor.simplelogin.mixins.v1_18;

import com.garvinor.simplelogin.adapters.v1_18.FmlLogin;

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
        // Cancelling at HEAD skips the whole original method; a player who is not blocked falls
        // through to normal pickup.
        if (FmlLogin.blocked(player)) {
            ci.cancel();
        }
    }
}
