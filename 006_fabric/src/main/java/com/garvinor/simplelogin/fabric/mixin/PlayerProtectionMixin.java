/*
 * Cancels or overrides several class_3222 methods on the player itself, some keyed on
 * FabricLogin.blocked and some on FabricLogin.restrictedConnection. Void methods are simply
 * cancelled. Those with return values get a fixed result: null, an empty OptionalInt or false.
 */
package com.garvinor.simplelogin.fabric.mixin;

import com.garvinor.simplelogin.fabric.FabricLogin;

import java.util.OptionalInt;

import net.minecraft.class_1297;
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
        if (FabricLogin.blocked((class_3222) (Object) this)) ci.cancel();
    }

    /**
     * One handler serves both method_5859 and method_14251. Taking only the CallbackInfo lets it
     * match both targets without naming their arguments.
     */
    @Inject(method = {"method_5859", "method_14251"}, at = @At("HEAD"), cancellable = true)
    private void simplelogin$teleport(CallbackInfo ci) {
        if (FabricLogin.restrictedConnection((class_3222) (Object) this)) ci.cancel();
    }

    @Inject(method = "method_5731", at = @At("HEAD"), cancellable = true)
    private void simplelogin$dimension(CallbackInfoReturnable<class_1297> cir) {
        // setReturnValue(null) skips the method, so callers of method_5731 receive null rather
        // than a class_1297.
        if (FabricLogin.restrictedConnection((class_3222) (Object) this)) cir.setReturnValue(null);
    }

    @Inject(method = "method_17355", at = @At("HEAD"), cancellable = true)
    private void simplelogin$inventory(CallbackInfoReturnable<OptionalInt> cir) {
        // OptionalInt.empty() is returned in place of whatever value method_17355 would have
        // produced, and the method body does not run.
        if (FabricLogin.blocked((class_3222) (Object) this)) cir.setReturnValue(OptionalInt.empty());
    }

    @Inject(method = "method_5643", at = @At("HEAD"), cancellable = true)
    private void simplelogin$damage(CallbackInfoReturnable<Boolean> cir) {
        // Returns false before the method body runs, so for a blocked player method_5643 reports
        // no effect and changes nothing.
        if (FabricLogin.blocked((class_3222) (Object) this)) cir.setReturnValue(false);
    }
}
