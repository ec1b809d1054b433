/*
 * Cancels Entity.move at its start for any entity that FmlLogin.blocked reports, or that has at
 * least one blocked entity in its m_20197_ collection.
 */
package com.garvinor.simplelogin.mixins.v1_20_4;

import com.garvinor.simplelogin.adapters.v1_20_4.FmlLogin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class MovementMixin {
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void simplelogin$move(CallbackInfo ci) {
        // Casting through Object gives the injected method the Entity instance this mixin is
        // merged into.
        Entity entity = (Entity) (Object) this;
        // Also stop entities that carry a blocked passenger.
        if (FmlLogin.blocked(entity) || entity.m_20197_().stream().anyMatch(FmlLogin::blocked))
            ci.cancel();
    }
}
