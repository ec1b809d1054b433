/*
 * Cancels Commands.performCommand at its start when the sender is a ServerPlayer and
 * FmlLogin.rejectGameplayCommand returns true for that player and the raw command text.
 */
package com.garvinor.simplelogin.mixins.v1_20_3;

import com.mojang.brigadier.ParseResults;
import com.garvinor.simplelogin.adapters.v1_20_3.FmlLogin;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Commands.class)
public abstract class CommandGateMixin {
    @Inject(method = "performCommand", at = @At("HEAD"), cancellable = true)
    private void simplelogin$command(ParseResults<CommandSourceStack> parsed, String raw, CallbackInfo ci) {
        // The instanceof test fails for null or non-player sources, so rejectGameplayCommand only
        // ever receives a ServerPlayer; cancelling at HEAD skips the whole command.
        if (parsed.getContext().getSource().m_81373_() instanceof ServerPlayer player
                && FmlLogin.rejectGameplayCommand(player, raw))
            ci.cancel();
    }
}
