/*
 * Applies one injection to both class_1542 and class_1303: method_5694 on either is cancelled at
 * its head when FabricLogin.blocked is true for the class_1657 argument. Sharing a single handler
 * keeps the rule identical for both targets.
 */
package com.garvinor.simplelogin.fabric.mixin;

import com.garvinor.simplelogin.fabric.FabricLogin;

import net.minecraft.class_1303;
import net.minecraft.class_1542;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({class_1542.class, class_1303.class})
public abstract class PickupMixin {
    @Inject(method = "method_5694", at = @At("HEAD"), cancellable = true)
    private void simplelogin$pickup(class_1657 player, CallbackInfo ci) {
        if (FabricLogin.blocked(player)) ci.cancel();
    }
}
