/*
 * Checks commands at the head of class_2170.method_9249 and stops them for players that
 * FabricLogin.rejectGameplayCommand rejects, before the command runs.
 */
package com.garvinor.simplelogin.fabric.mixin;

import com.garvinor.simplelogin.fabric.FabricLogin;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2170.class)
public abstract class CommandGateMixin {
    @Inject(method = "method_9249", at = @At("HEAD"), cancellable = true)
    private void simplelogin$command(class_2168 source, String raw,
            CallbackInfoReturnable<Integer> ci) {
        // Sources whose method_9228 is not a class_3222 skip this check. Setting the return value
        // 0 on a cancellable injection returns early from the call.
        if (source.method_9228() instanceof class_3222 player
                && FabricLogin.rejectGameplayCommand(player, raw)) {
            ci.setReturnValue(0);
        }
    }
}
