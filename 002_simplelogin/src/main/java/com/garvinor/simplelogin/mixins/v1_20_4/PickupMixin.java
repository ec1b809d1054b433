/*
 * One injection covers both item entities and experience orbs, which stops a blocked player from
 * collecting either by touching it.
 */
package com.garvinor.simplelogin.mixins.v1_20_4;

import com.garvinor.simplelogin.adapters.v1_20_4.FmlLogin;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({ItemEntity.class, ExperienceOrb.class})
public abstract class PickupMixin {
	@Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
	private void simplelogin$pickup(Player player, CallbackInfo ci) {
		// Cancelling at the head skips the whole touch handling, so the item or orb stays in the
		// world.
		if (FmlLogin.blocked(player)) {
			ci.cancel();
		}
	}
}
