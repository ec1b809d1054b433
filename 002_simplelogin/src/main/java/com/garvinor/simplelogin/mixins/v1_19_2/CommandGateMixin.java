/*
 * At the head of Commands.performCommand, a ServerPlayer source whose raw command text
 * FmlLogin.rejectGameplayCommand refuses gets the call ended early with a result of 0, so the
 * command never runs.
 */
package com.garvinor.simplelogin.mixins.v1_19_2;

import com.mojang.brigadier.ParseResults;
import com.garvinor.simplelogin.adapters.v1_19_2.FmlLogin;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Commands.class)
public abstract class CommandGateMixin {

    @Inject(method = "performCommand", at = @At("HEAD"), cancellable = true)
    private void simplelogin$command(final ParseResults<CommandSourceStack> parsed, final String raw,
            final CallbackInfoReturnable<Integer> ci) {
        // A source whose m_81373_() is not a ServerPlayer, including null, fails the instanceof
        // test and the command proceeds unchecked.
        if (parsed.getContext().getSource().m_81373_() instanceof ServerPlayer player && FmlLogin.rejectGameplayCommand(player, raw)) {
            ci.setReturnValue(0);
        }
    }
}
