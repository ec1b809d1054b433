/*
 * Skips Entity.move at its head for an entity that FmlLogin.blocked reports, or for one where any
 * element of m_20197_() is reported. Cancelling makes move return without doing anything.
 */
package com.garvinor.simplelogin.mixins.v1_18_2;

import com.garvinor.simplelogin.adapters.v1_18_2.FmlLogin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class MovementMixin {
    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void simplelogin$move(final CallbackInfo ci) {
        // The double cast through Object lets the mixin class, which the compiler does not see as
        // an Entity, refer to the target instance.
        final Entity entity = (Entity) (Object) this;
        // Also stop vehicles steered by a passenger who has not logged in yet
        if (FmlLogin.blocked(entity) || entity.m_20197_().stream().anyMatch(FmlLogin::blocked)) {
            // With an empty m_20197_() the anyMatch is false, so only the entity's own check
            // decides.
            ci.cancel();
        }
    }
}
