/*
 * Stops the game from handling a player's actions while FabricLogin reports that player as
 * blocked. It does this by cancelling, at their start, a set of class_3244 methods. Every check
 * uses the shadowed player field_14140. Teleports through method_14360 are handled differently: a
 * one-shot flag lets a single call through, and after that a call is cancelled only if the
 * player's connection is restricted and the target is not their current spot. The flag is re-armed
 * through TeleportSyncAccess. The two command injectors send the command text to
 * FabricLogin.interceptPrivateCommand, which decides whether the command is swallowed.
 */
package com.garvinor.simplelogin.fabric.mixin;

import com.garvinor.simplelogin.fabric.FabricLogin;
import com.garvinor.simplelogin.fabric.TeleportSyncAccess;

import java.util.Set;

import net.minecraft.class_10182;
import net.minecraft.class_243;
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

/**
 * Mixes into class_3244 and implements TeleportSyncAccess, so other code can cast a class_3244
 * instance to that interface and re-arm the teleport permit.
 */
@Mixin(class_3244.class)
public abstract class PacketMixin implements TeleportSyncAccess {
    /**
     * Shadows the target's own field rather than declaring a new one, so every injector sees the
     * same player the target class works with.
     */
    @Shadow public class_3222 field_14140;

    private boolean simplelogin$allowPositionSync = true;

    @Override
    public void simplelogin$allowPositionSync() {
        simplelogin$allowPositionSync = true;
    }

    @Inject(method = "method_14360", at = @At("HEAD"), cancellable = true)
    private void simplelogin$serverTeleport(class_10182 move, Set<?> relative, CallbackInfo ci) {
        // Lets one server teleport through after simplelogin$allowPositionSync() was called;
        // later teleports that would move a restricted player are cancelled.
        if (this.simplelogin$allowPositionSync) {
            // Cleared before returning so that only this one call skips the check. The next call
            // falls through to the distance test below.
            this.simplelogin$allowPositionSync = false;
            return;
        }

        // Target position of the pending teleport, compared against the player's current
        // coordinates.
        class_243 position = move.comp_3148();
        // Squared distance between the player's current position and the teleport target
        double dx = this.field_14140.method_23317() - position.field_1352;
        double dy = this.field_14140.method_23318() - position.field_1351;
        double dz = this.field_14140.method_23321() - position.field_1350;
        // Cancels only when both conditions hold. The threshold compares squared distance, so
        // 1.0E-8 means a gap of 0.0001 block. Example: the target differs only in x by 0.0001, so
        // dx² = 1.0E-8, which is not greater, and the teleport proceeds. A gap of 0.001 gives
        // 1.0E-6, which is cancelled for a restricted player. Teleports onto the player's current
        // spot therefore still run. restrictedConnection is checked first, so unrestricted players
        // skip the arithmetic result entirely.
        if (FabricLogin.restrictedConnection(this.field_14140) &&  dx * dx + dy * dy + dz * dz > 1.0E-8) {
            // Cancelling at HEAD means none of the target method's body runs, so the player's
            // position is left as it was.
            ci.cancel();
        }
    }

    @Inject(method = "method_12073", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleTeleportToEntityPacket(CallbackInfo ci) {
        // Pattern for every injector from here down: the check runs at HEAD; if blocked returns
        // true, the whole target method is skipped; if false, the target runs unchanged. These
        // handlers take only CallbackInfo, so they never look at the packet's contents.
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12064", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePaddleBoat(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12059", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleCustomCommandSuggestions(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_19475", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleChangeDifficulty(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_19476", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleLockDifficulty(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_65085", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePickItemFromBlock(CallbackInfo ci) {
        // Same blocked check as the others. Changing which targets are listed here changes which
        // actions a blocked player can still perform, since no other filtering happens in this
        // class.
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12084", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePickItemFromEntity(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_66581", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetTestBlock(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_66582", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleTestInstanceBlockAction(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_61220", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleBundleItemSelectedPacket(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_54436", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerSlotStateChanged(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12063", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleMovePlayer(CallbackInfo ci) {
        // Uses FabricLogin.blocked, not restrictedConnection as the teleport check does, so the
        // two gates can differ for the same player.
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12078", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleMoveVehicle(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12066", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerAction(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12046", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleUseItemOn(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12065", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleUseItem(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12062", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleInteract(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12076", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerClick(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12055", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerButtonClick(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12070", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCreativeModeSlot(CallbackInfo ci) {
        // No special case applies here. The player's game mode plays no part in the check; only
        // FabricLogin.blocked decides.
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12056", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCarriedItem(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12052", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleAnimate(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12045", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerCommand(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12067", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerInput(CallbackInfo ci) {
        // Each listed target gets its own injector, because one @Inject here names one method. A
        // target left off this list is not gated at all.
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12068", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleClientCommand(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12061", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlaceRecipe(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12053", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleEditBook(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12071", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSignUpdate(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12077", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCommandBlock(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12049", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCommandMinecart(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12051", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetStructureBlock(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_16383", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetJigsawBlock(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_27273", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleJigsawGenerate(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12080", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSelectTrade(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12057", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetBeacon(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_12060", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleRenameItem(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    /**
     * Last of the plain blocked-check injectors. Below, the command targets use a different
     * FabricLogin call that receives the command text.
     */
    @Inject(method = "method_12083", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerAbilities(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) {
            ci.cancel();
        }
    }

    @Inject(
        method = "method_43667",
        at = @At("HEAD"), cancellable = true
    )
    private void simplelogin$command(class_7472 chatCommandPacket, CallbackInfo ci) {
        // Passes comp_808 from the packet to interceptPrivateCommand. A true result cancels the
        // target, so the game's own command handling never sees it; false lets it run normally.
        // This check does not consult blocked, so it applies to every player.
        if (FabricLogin.interceptPrivateCommand(this.field_14140, chatCommandPacket.comp_808())) {
            ci.cancel();
        }
    }

    @Inject(
        method = "method_45010",
        at = @At("HEAD"), cancellable = true
    )
    private void simplelogin$signed(class_9449 signedCommandPacket, class_7635 lastSeen, CallbackInfo ci) {
        // Same decision as the injector above, applied to the class_9449 path via comp_2532, so
        // both command routes go through one check. lastSeen is declared only to match the
        // target's parameters and is not read.
        if (FabricLogin.interceptPrivateCommand(this.field_14140, signedCommandPacket.comp_2532())) {
            ci.cancel();
        }
    }
}
