/*
 * Cancels method_5694 on class_1665 at its head whenever FabricLogin.blocked reports true for the
 * class_1657 passed in, so the rest of that method never runs for such a player.
 */
package com.garvinor.simplelogin.fabric.mixin;

import com.garvinor.simplelogin.fabric.FabricLogin;

import net.minecraft.class_1657;
import net.minecraft.class_1665;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1665.class)
public abstract class ArrowPickupMixin {
    @Inject(method = "method_5694", at = @At("HEAD"), cancellable = true)
    private void simplelogin$pickup(class_1657 player, CallbackInfo ci) {
        if (FabricLogin.blocked(player)) ci.cancel();
    }
}
