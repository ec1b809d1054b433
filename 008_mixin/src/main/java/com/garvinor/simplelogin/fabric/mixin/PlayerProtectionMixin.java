/*
 * Guards methods on class_3222 itself. method_5859, method_48105 and method_61275 check
 * FabricLogin.restrictedConnection; the others check FabricLogin.blocked. Void targets are
 * cancelled at HEAD. Value-returning ones use setReturnValue, which also cancels, so callers get
 * false, null or OptionalInt.empty() instead of the normal result.
 */
package com.garvinor.simplelogin.fabric.mixin;

import com.garvinor.simplelogin.fabric.FabricLogin;

import java.util.OptionalInt;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3222.class)
public abstract class PlayerProtectionMixin {
    @Inject(method = "method_7291", at = @At("HEAD"), cancellable = true)
    private void simplelogin$horse(CallbackInfo ci) {
        // (class_3222) (Object) this is the usual mixin cast. At runtime this code lives inside
        // class_3222, so the cast succeeds.
        if (FabricLogin.blocked((class_3222) (Object) this)) ci.cancel();
    }

    @Inject(method = "method_5859", at = @At("HEAD"), cancellable = true)
    private void simplelogin$teleport(CallbackInfo ci) {
        if (FabricLogin.restrictedConnection((class_3222) (Object) this)) ci.cancel();
    }

    @Inject(method = "method_48105", at = @At("HEAD"), cancellable = true)
    private void simplelogin$teleportBoolean(CallbackInfoReturnable<Boolean> cir) {
        if (FabricLogin.restrictedConnection((class_3222) (Object) this)) cir.setReturnValue(false);
    }


    @Inject(method = "method_61275", at = @At("HEAD"), cancellable = true)
    private void simplelogin$dimension(CallbackInfoReturnable<class_3222> cir) {
        // Returning null means a caller of method_61275 receives no class_3222 while the player is
        // restricted, and it must cope with that.
        if (FabricLogin.restrictedConnection((class_3222) (Object) this)) cir.setReturnValue(null);
    }

    @Inject(method = "method_17355", at = @At("HEAD"), cancellable = true)
    private void simplelogin$inventory(CallbackInfoReturnable<OptionalInt> cir) {
        if (FabricLogin.blocked((class_3222) (Object) this)) cir.setReturnValue(OptionalInt.empty());
    }


    @Inject(method = "method_64397", at = @At("HEAD"), cancellable = true)
    private void simplelogin$damage(CallbackInfoReturnable<Boolean> cir) {
        if (FabricLogin.blocked((class_3222) (Object) this)) cir.setReturnValue(false);
    }
}
