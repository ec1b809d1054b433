/*
 * Hooks the start of method_12076 in class_3244 and cancels it unless the mod's loggedIn map holds
 * true for this handler's player.
 */
package com.garvinor.simplelogin.mixin;

import com.garvinor.simplelogin.SimpleLoginMod;

import net.minecraft.class_2813;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class ServerPlayNetworkHandlerMixin {

    /**
     * Shadow binds this to the target's own field_14140, so the check reads the player this
     * handler serves.
     */
    @Shadow
    public class_3222 field_14140;

    // Ignore container clicks from players who have not logged in yet
    @Inject(method = "method_12076", at = @At("HEAD"), cancellable = true)
    private void onContainerClick(class_2813 packet, CallbackInfo ci) {
        // A player missing from the map counts as not logged in, through the false default.
        if (!SimpleLoginMod.getInstance().loggedIn.getOrDefault(this.field_14140.method_5667(), false)) {
            // Cancelling at HEAD skips the whole original method body.
            ci.cancel();
        }
    }
}
