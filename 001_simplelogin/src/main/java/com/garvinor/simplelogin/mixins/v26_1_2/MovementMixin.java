/*
 * Keeps blocked entities from moving, and keeps mounts still while they carry a blocked passenger,
 * by cancelling Entity.move before it runs.
 */
package com.garvinor.simplelogin.mixins.v26_1_2;

import com.garvinor.simplelogin.adapters.v26_1_2.FmlLogin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class MovementMixin {

    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void simplelogin$move(CallbackInfo ci) {
        // The cast through Object reaches the Entity that this mixin is merged into.
        Entity entity = (Entity) (Object) this;
        // Movement stops for a blocked entity and for any entity carrying a blocked passenger.
        if (FmlLogin.blocked(entity)
                || entity.getPassengers().stream().anyMatch(FmlLogin::blocked)) {
            // Only this call is skipped; the next move call checks again.
            ci.cancel();
        }
    }
}
