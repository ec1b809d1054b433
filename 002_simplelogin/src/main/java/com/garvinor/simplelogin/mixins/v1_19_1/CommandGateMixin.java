/*
 * Vets commands before Commands.performCommand executes them. If the parsed command's source
 * yields a ServerPlayer through m_81373_, and FmlLogin.rejectGameplayCommand returns true for that
 * player and the raw command text, the method returns 0 without running the command.
 */
package com.garvinor.simplelogin.mixins.v1_19_1;

import com.mojang.brigadier.ParseResults;
import com.garvinor.simplelogin.adapters.v1_19_1.FmlLogin;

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
    private void simplelogin$command(
            ParseResults<CommandSourceStack> parsed,
            String raw,
            CallbackInfoReturnable<Integer> ci
    ) {
        // A null or non-player value from m_81373_ fails instanceof, so such commands run
        // unchanged.
        if (parsed.getContext().getSource().m_81373_() instanceof ServerPlayer player
                && FmlLogin.rejectGameplayCommand(player, raw)) {
            // Zero is returned as the command result in place of whatever the real command would
            // produce.
            ci.setReturnValue(0);
        }
    }
}
