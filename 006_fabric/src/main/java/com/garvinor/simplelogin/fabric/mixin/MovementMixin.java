/*
 * Cancels method_5784 on any class_1297 that FabricLogin.blocked reports as blocked, and also on
 * one whose method_5685 collection holds a blocked entity.
 */
package com.garvinor.simplelogin.fabric.mixin;

import com.garvinor.simplelogin.fabric.FabricLogin;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1297.class)
public abstract class MovementMixin {
    @Inject(method = "method_5784", at = @At("HEAD"), cancellable = true)
    private void simplelogin$move(CallbackInfo ci) {
        class_1297 entity = (class_1297) (Object) this;
        // The stream check is a second, separate way to stop the entity. An empty method_5685
        // collection adds nothing, and one blocked member anywhere in it is enough to cancel.
        if (FabricLogin.blocked(entity) || entity.method_5685().stream().anyMatch(FabricLogin::blocked)) {
            ci.cancel();
        }
    }
}
