/*
 * One handler is injected into both ItemEntity and ExperienceOrb. At the head of each class's
 * playerTouch it cancels the call when FmlLogin.blocked reports the touching player, so neither
 * item nor orb logic runs for them.
 */
package com.garvinor.simplelogin.mixins.v1_18_1;

import com.garvinor.simplelogin.adapters.v1_18_1.FmlLogin;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({ItemEntity.class, ExperienceOrb.class})
public abstract class PickupMixin {
    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void simplelogin$pickup(final Player player, final CallbackInfo ci) {
        if (FmlLogin.blocked(player)) {
            ci.cancel();
        }
    }
}
