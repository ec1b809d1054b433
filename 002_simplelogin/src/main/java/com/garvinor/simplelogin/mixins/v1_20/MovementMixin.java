/*
 * Cancels Entity.move before it runs when FmlLogin.blocked reports the entity itself, or any
 * entity in its m_20197_() collection.
 */
package com.garvinor.simplelogin.mixins.v1_20;

import com.garvinor.simplelogin.adapters.v1_20.FmlLogin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class MovementMixin {
	@Inject(method = "move", at = @At("HEAD"), cancellable = true)
	private void simplelogin$move(CallbackInfo ci) {
		Entity entity = (Entity) (Object) this;
		// The short-circuit skips the stream when the entity itself is blocked; an empty
		// collection makes anyMatch return false, so movement continues.
		if (FmlLogin.blocked(entity) || entity.m_20197_().stream().anyMatch(FmlLogin::blocked)) {
			ci.cancel();
		}
	}
}
