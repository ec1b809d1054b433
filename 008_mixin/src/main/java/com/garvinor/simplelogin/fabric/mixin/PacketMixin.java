/*
 * Adds cancellable HEAD injections to class_3244 so that, for the class_3222 held in its
 * field_14140, a long list of its methods can be skipped before their bodies run. Most of them ask
 * FabricLogin.blocked and cancel when it returns true. method_14360 is filtered differently: a
 * per-instance one-shot flag lets one call through, and later calls are cancelled only when
 * FabricLogin.restrictedConnection is true and the target position differs from the player's
 * current one. The flag is reopened through the TeleportSyncAccess interface this mixin adds,
 * which RespawnSyncMixin calls. The last two injections pass the command text from their packet to
 * FabricLogin.interceptPrivateCommand instead.
 */
package com.garvinor.simplelogin.fabric.mixin;

import com.garvinor.simplelogin.fabric.FabricLogin;
import com.garvinor.simplelogin.fabric.TeleportSyncAccess;

import java.util.Set;

import net.minecraft.class_10182;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7472;
import net.minecraft.class_7635;
import net.minecraft.class_9449;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class PacketMixin implements TeleportSyncAccess {
    /**
     * One flag per class_3244 instance. It starts true, so the first method_14360 call after
     * construction always passes, and simplelogin$allowPositionSync() sets it back to true.
     */
    private boolean simplelogin$allowPositionSync = true;
    /**
     * Shadows the target's own field_14140, so every gate tests the class_3222 this class_3244
     * holds. It is read here and never written.
     */
    @Shadow
    public class_3222 field_14140;
    /**
     * Reached through a TeleportSyncAccess cast. It only reopens the flag and does not call
     * method_14360 itself; the pass goes to the next call of that method, whatever position it
     * carries.
     */
    @Override
    public void simplelogin$allowPositionSync() {
        simplelogin$allowPositionSync = true;
    }

    // The next position sync passes once; after that, restricted players are not moved by server teleports.
    @Inject(method = "method_14360", at = @At("HEAD"), cancellable = true)
    private void simplelogin$serverTeleport(class_10182 move, Set<?> relative, CallbackInfo ci) {
        // The flag is cleared before any restriction or distance check, so an unrestricted player
        // also uses up the pass. Two allowances in a row still give only one pass.
        if (simplelogin$allowPositionSync) {
            simplelogin$allowPositionSync = false;
            return;
        }
        var position = move.comp_3148();
        var dx = field_14140.method_23317() - position.field_1352;
        var dy = field_14140.method_23318() - position.field_1351;
        var dz = field_14140.method_23321() - position.field_1350;
        // Cancels only when the player is restricted and the squared distance exceeds 1.0E-8,
        // which means a straight-line gap above 0.0001. Comparing squares avoids a square root.
        // Example: player at (10, 64, 10) and target (10, 64, 10.00005) gives dz = -0.00005 and a
        // sum of 2.5E-9, so the call passes. Target (10, 65, 10) gives a sum of 1.0 and is
        // cancelled for a restricted player.
        if (FabricLogin.restrictedConnection(field_14140) && dx * dx + dy * dy + dz * dz > 1.0E-8) ci.cancel();
    }



    /**
     * Every gate from here through method_12083 has the same shape.
     * FabricLogin.blocked(field_14140) decides, and a true result cancels the target at HEAD, so
     * none of its body runs for that call. When the result is false, the target runs normally.
     */
    @Inject(method = "method_12073", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleTeleportToEntityPacket(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    /**
     * The gates declare only a CallbackInfo and none of the target's parameters, because only the
     * player is tested. The packet contents are never examined before cancelling.
     */
    @Inject(method = "method_12064", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePaddleBoat(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12059", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleCustomCommandSuggestions(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_19475", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleChangeDifficulty(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_19476", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleLockDifficulty(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_65085", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePickItemFromBlock(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12084", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePickItemFromEntity(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_71675", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleChangeGameMode(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_66581", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetTestBlock(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_66582", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleTestInstanceBlockAction(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_61220", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleBundleItemSelectedPacket(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_54436", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerSlotStateChanged(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    /**
     * This gate on method_12063 and the method_14360 filter are independent. This one tests
     * blocked and the other tests restrictedConnection, so a player for whom only one predicate is
     * true is stopped by only one of them.
     */
    @Inject(method = "method_12063", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleMovePlayer(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12078", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleMoveVehicle(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12066", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerAction(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12046", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleUseItemOn(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12065", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleUseItem(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12062", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleInteract(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12076", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerClick(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12055", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerButtonClick(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12070", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCreativeModeSlot(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12056", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCarriedItem(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12052", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleAnimate(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12045", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerCommand(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12067", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerInput(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12068", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleClientCommand(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12061", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlaceRecipe(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12053", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleEditBook(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12071", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSignUpdate(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12077", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCommandBlock(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12049", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCommandMinecart(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12051", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetStructureBlock(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_16383", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetJigsawBlock(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_27273", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleJigsawGenerate(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12080", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSelectTrade(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12057", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetBeacon(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12060", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleRenameItem(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    @Inject(method = "method_12083", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerAbilities(CallbackInfo ci) {
        if (FabricLogin.blocked(field_14140)) ci.cancel();
    }

    /**
     * Unlike the gates above, this one hands the packet's comp_808() value and the player to
     * FabricLogin.interceptPrivateCommand. A true result cancels the target; otherwise the packet
     * continues to the normal handler.
     */
    @Inject(method = "method_43667", at = @At("HEAD"), cancellable = true)
    private void simplelogin$command(class_7472 packet, CallbackInfo ci) {
        if (FabricLogin.interceptPrivateCommand(field_14140, packet.comp_808())) ci.cancel();
    }

    /**
     * Same check for the class_9449 variant, using comp_2532(). The class_7635 argument is
     * captured only to match the target signature and is not read.
     */
    @Inject(method = "method_45010", at = @At("HEAD"), cancellable = true)
    private void simplelogin$signed(class_9449 packet, class_7635 lastSeen, CallbackInfo ci) {
        if (FabricLogin.interceptPrivateCommand(field_14140, packet.comp_2532())) ci.cancel();
    }
}
