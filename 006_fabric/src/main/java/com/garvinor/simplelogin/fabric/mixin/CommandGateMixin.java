/*
 * Guards method_9249 of class_2170, which receives Brigadier parse results with the raw command
 * text and returns an int. It stops the command early only for player sources that
 * FabricLogin.rejectGameplayCommand turns away.
 */
package com.garvinor.simplelogin.fabric.mixin;

import com.mojang.brigadier.ParseResults;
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
    private void simplelogin$command(
            ParseResults<class_2168> parsed,
            String raw,
            CallbackInfoReturnable<Integer> ci
    ) {
        // Only a source whose method_9228 yields a class_3222 is checked. Any other result,
        // including null, fails the instanceof test, and the command runs as usual.
        if (parsed.getContext().getSource().method_9228() instanceof class_3222 player
                && FabricLogin.rejectGameplayCommand(player, raw)) {
            // Setting a return value on a cancellable callback also cancels the method, so the
            // caller gets 0 instead of the command's own result.
            ci.setReturnValue(0);
        }
    }
}
