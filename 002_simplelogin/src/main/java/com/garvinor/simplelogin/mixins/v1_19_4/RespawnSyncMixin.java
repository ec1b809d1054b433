/*
 * Before PlayerList.respawn runs, calls simplelogin$allowPositionSync on the respawning player's
 * f_8906_ object through the TeleportSyncAccess interface.
 */
package com.garvinor.simplelogin.mixins.v1_19_4;

import com.garvinor.simplelogin.adapters.v1_19_4.TeleportSyncAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
public abstract class RespawnSyncMixin {
	/**
	 * The injection is not cancellable and sets no return value, so it never stops respawn itself;
	 * the cast requires that object's class to implement TeleportSyncAccess, or it throws
	 * ClassCastException.
	 */
	@Inject(method = "respawn", at = @At("HEAD"))
	private void simplelogin$allowRespawnPosition(
			ServerPlayer player,
			boolean alive,
			CallbackInfoReturnable<ServerPlayer> cir) {
		((TeleportSyncAccess) player.f_8906_).simplelogin$allowPositionSync();
	}
}
