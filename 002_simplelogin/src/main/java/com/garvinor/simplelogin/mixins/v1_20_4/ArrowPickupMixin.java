/*
 * Stops a player from picking up an arrow on touch while FmlLogin reports that player blocked.
 */
package com.garvinor.simplelogin.mixins.v1_20_4;

import com.garvinor.simplelogin.adapters.v1_20_4.FmlLogin;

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
		// Cancelling at the head skips the whole touch handling, so the arrow stays where it is.
		if (FmlLogin.blocked(player)) {
			ci.cancel();
		}
	}
}
