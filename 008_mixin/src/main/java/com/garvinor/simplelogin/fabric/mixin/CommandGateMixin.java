/*
 * Skips method_9249 of class_2170 before its body runs when the parsed source's entity is a
 * class_3222 that FabricLogin.rejectGameplayCommand turns down for the raw command text.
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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2170.class)
public abstract class CommandGateMixin {
    @Inject(method = "method_9249", at = @At("HEAD"), cancellable = true)
    private void simplelogin$command(ParseResults<class_2168> parsed, String raw, CallbackInfo ci) {
        // A null or non-class_3222 result fails the instanceof, so rejectGameplayCommand is never
        // called for that source and the command runs unchanged.
        if (parsed.getContext().getSource().method_9228() instanceof class_3222 player && FabricLogin.rejectGameplayCommand(player, raw)) ci.cancel();
    }
}
