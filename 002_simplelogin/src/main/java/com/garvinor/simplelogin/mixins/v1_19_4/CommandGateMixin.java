/*
 * Stops command execution at the start of Commands.performCommand when the command's source yields
 * a ServerPlayer and FmlLogin.rejectGameplayCommand returns true for that player and the raw
 * command text.
 */
package com.garvinor.simplelogin.mixins.v1_19_4;

import com.mojang.brigadier.ParseResults;
import com.garvinor.simplelogin.adapters.v1_19_4.FmlLogin;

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
	private void simplelogin$command(ParseResults<CommandSourceStack> parsed, String raw, CallbackInfoReturnable<Integer> ci) {
		// When the m_81373_() result is not a ServerPlayer, the check is skipped and the command
		// runs normally; the instanceof pattern also binds player for the call.
		if (parsed.getContext().getSource().m_81373_() instanceof ServerPlayer player
				&& FmlLogin.rejectGameplayCommand(player, raw)) {
			// Setting a return value cancels the original method and hands 0 to its caller in
			// place of the command's own result.
			ci.setReturnValue(0);
		}
	}
}
