/*
 * Keeps blocked players from collecting dropped items and experience orbs by cancelling
 * playerTouch at its start whenever FmlLogin.blocked returns true for the touching player.
 */
package com.garvinor.simplelogin.mixins.v26_2;

import com.garvinor.simplelogin.adapters.v26_2.FmlLogin;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * One injection covers items and experience orbs; both targets need a playerTouch(Player) method.
 */
@Mixin({ItemEntity.class, ExperienceOrb.class})
public abstract class PickupMixin {

    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void simplelogin$pickup(Player player, CallbackInfo ci) {
        // Only the touching player is checked, so a player who is not blocked can still pick up
        // the same entity.
        if (FmlLogin.blocked(player)) {
            ci.cancel();
        }
    }
}
