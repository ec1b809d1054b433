package com.garvinor.simplelogin.mixins.v1_18_1;

import com.garvinor.simplelogin.adapters.v1_18_1.FmlLogin;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Commands.class)
public abstract class CommandGateMixin {
    /**
     * This version runs a command from its source and raw text. Only player sources are checked;
     * a rejected command does not run and reports 0.
     */
    @Inject(method = "performCommand", at = @At("HEAD"), cancellable = true)
    private void simplelogin$command(CommandSourceStack source, String raw, CallbackInfoReturnable<Integer> ci) {
        if (source.m_81373_() instanceof ServerPlayer player && FmlLogin.rejectGameplayCommand(player, raw)) {
            ci.setReturnValue(0);
        }
    }
}
