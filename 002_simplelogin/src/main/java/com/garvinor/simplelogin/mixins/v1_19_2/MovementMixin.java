/*
 * Freezes movement by cancelling Entity.move at its head whenever FmlLogin.blocked reports the
 * moving entity.
 */
package com.garvinor.simplelogin.mixins.v1_19_2;

import com.garvinor.simplelogin.adapters.v1_19_2.FmlLogin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class MovementMixin {

    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void simplelogin$move(final CallbackInfo ci) {
        final Entity entity = (Entity) (Object) this;
        // The move is also cancelled when any element of m_20197_() is blocked; an empty
        // collection adds nothing to the check.
        if (FmlLogin.blocked(entity) || entity.m_20197_().stream().anyMatch(FmlLogin::blocked)) {
            ci.cancel();
        }
    }
}
