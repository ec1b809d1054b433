/*
 * Prevents a player whom FmlLogin.blocked reports from collecting dropped items or experience
 * orbs; the one injector is applied to both ItemEntity and ExperienceOrb at the head of
 * playerTouch.
 */
package com.garvinor.simplelogin.mixins.v1_19_3;

import com.garvinor.simplelogin.adapters.v1_19_3.FmlLogin;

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
        // Cancelling skips the whole playerTouch body, so the item or orb stays where it is.
        if (FmlLogin.blocked(player)) {
            ci.cancel();
        }
    }
}
