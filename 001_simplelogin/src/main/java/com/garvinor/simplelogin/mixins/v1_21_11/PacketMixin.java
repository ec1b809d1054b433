package com.garvinor.simplelogin.mixins.v1_21_11;

import com.garvinor.simplelogin.adapters.v1_21_11.FmlLogin;
import com.garvinor.simplelogin.adapters.v1_21_11.TeleportSyncAccess;

import java.util.Set;

import net.minecraft.network.chat.LastSeenMessages;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets one position sync through after it was allowed and holds back later teleports of a
 * restricted connection, drops the listed packets of a blocked player, and hands chat commands to
 * FmlLogin before they reach the normal command path.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PacketMixin implements TeleportSyncAccess {
    @Shadow public ServerPlayer player;
    /**
     * Starts true so the first position sync on a new connection always goes through, whatever the
     * player's state.
     */
    private boolean simplelogin$allowPositionSync = true;

    @Override
    public void simplelogin$allowPositionSync() {
        simplelogin$allowPositionSync = true;
    }

    /**
     * Every position sync of this version ends in teleport(PositionMoveRotation, Set), which is
     * matched by descriptor; the short overload delegates to it, so each sync is seen once.
     */
    @Inject(method =
        "teleport(Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;)V",
        at = @At("HEAD"), cancellable = true)
    private void simplelogin$serverTeleport(PositionMoveRotation move, Set<?> relative,
                                            CallbackInfo ci) {
        // The flag is cleared before any check, so exactly one call passes per arming.
        if (simplelogin$allowPositionSync) {
            simplelogin$allowPositionSync = false;
            return;
        }
        Vec3 position = move.position();
        double dx = player.getX() - position.x;
        double dy = player.getY() - position.y;
        double dz = player.getZ() - position.z;
        // Squared distance is compared against 1.0E-8, a 0.0001-block radius, so syncs to where
        // the player already stands always pass, and so do moves of connections that are not
        // restricted.
        if (FmlLogin.restrictedConnection(player) && dx * dx + dy * dy + dz * dz > 1.0E-8) {
            ci.cancel();
        }
    }

    /**
     * Each handler is cancelled at HEAD, so a packet from a blocked player is dropped before any of
     * the handler's own code runs. Players who are not blocked go through unchanged.
     */
    @Inject(method = {
        "handleTeleportToEntityPacket", "handlePaddleBoat", "handleCustomCommandSuggestions",
        "handleChangeDifficulty", "handleLockDifficulty", "handlePickItemFromBlock",
        "handlePickItemFromEntity", "handleChangeGameMode", "handleSetTestBlock",
        "handleTestInstanceBlockAction", "handleBundleItemSelectedPacket",
        "handleContainerSlotStateChanged", "handleMovePlayer", "handleMoveVehicle",
        "handlePlayerAction", "handleUseItemOn", "handleUseItem", "handleInteract",
        "handleContainerClick", "handleContainerButtonClick", "handleSetCreativeModeSlot",
        "handleSetCarriedItem", "handleAnimate", "handlePlayerCommand", "handlePlayerInput",
        "handleClientCommand", "handlePlaceRecipe", "handleEditBook", "handleSignUpdate",
        "handleSetCommandBlock", "handleSetCommandMinecart", "handleSetStructureBlock",
        "handleSetJigsawBlock", "handleJigsawGenerate", "handleSelectTrade", "handleSetBeacon",
        "handleRenameItem", "handlePlayerAbilities"},
        at = @At("HEAD"), cancellable = true)
    private void simplelogin$blocked(CallbackInfo ci) {
        if (FmlLogin.blocked(player)) {
            ci.cancel();
        }
    }

    /**
     * Unsigned and signed commands arrive in separate packets in this version. Either is dropped
     * only when interceptPrivateCommand took the command; otherwise it goes on to normal handling.
     */
    @Inject(method = "handleChatCommand", at = @At("HEAD"), cancellable = true)
    private void simplelogin$command(ServerboundChatCommandPacket packet, CallbackInfo ci) {
        if (FmlLogin.interceptPrivateCommand(player, packet.command())) {
            ci.cancel();
        }
    }

    @Inject(method = "performSignedChatCommand", at = @At("HEAD"), cancellable = true)
    private void simplelogin$signed(ServerboundChatCommandSignedPacket packet,
                                    LastSeenMessages lastSeen, CallbackInfo ci) {
        if (FmlLogin.interceptPrivateCommand(player, packet.command())) {
            ci.cancel();
        }
    }
}
