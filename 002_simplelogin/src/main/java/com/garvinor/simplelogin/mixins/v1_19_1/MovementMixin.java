/*
 * Stops Entity.move at its head when FmlLogin.blocked is true for the moving entity or for any
 * member of the collection m_20197_ returns.
 */
package com.garvinor.simplelogin.mixins.v1_19_1;

import com.garvinor.simplelogin.adapters.v1_19_1.FmlLogin;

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
        // The short-circuiting || skips the stream when the entity itself is blocked; an empty
        // collection lets the move continue.
        if (FmlLogin.blocked(entity) || entity.m_20197_().stream().anyMatch(FmlLogin::blocked)) {
            ci.cancel();
        }
    }
}
