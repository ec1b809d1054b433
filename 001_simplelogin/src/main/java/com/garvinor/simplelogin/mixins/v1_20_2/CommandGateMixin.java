/*
 * Gates Commands.performCommand at its head. When the source entity is a ServerPlayer and
 * FmlLogin.rejectGameplayCommand rejects the raw text, the method returns 0 without executing the
 * command.
 */
package com.garvinor.simplelogin.mixins.v1_20_2;

import com.mojang.brigadier.ParseResults;
import com.garvinor.simplelogin.adapters.v1_20_2.FmlLogin;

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
    private void simplelogin$command(ParseResults<CommandSourceStack> parsed,
                                     String raw, CallbackInfoReturnable<Integer> ci) {
        // Console and other non-player sources, including a null entity, fail the instanceof check
        // and run normally.
        if (parsed.getContext().getSource().getEntity() instanceof ServerPlayer player
                && FmlLogin.rejectGameplayCommand(player, raw)) {
            ci.setReturnValue(0);
        }
    }
}
