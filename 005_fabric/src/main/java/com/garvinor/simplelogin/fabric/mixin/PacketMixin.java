/*
 * Gates server-side packet handlers on class_3244 for the connection's player field_14140. Most
 * injections cancel a handler at its head when FabricLogin.blocked holds for that player. Server
 * teleports use a separate check, FabricLogin.restrictedConnection, and a one-shot flag. Other
 * code reaches that flag through the TeleportSyncAccess interface and calls
 * simplelogin$allowPositionSync before a teleport it wants to let through. Chat command packets
 * whose first word is in SimpleLogin.COMMANDS are removed from normal handling. The command text
 * is passed to FabricLogin.interceptPrivateCommand and is not processed further by the game.
 */
package com.garvinor.simplelogin.fabric.mixin;

import com.garvinor.simplelogin.SimpleLogin;
import com.garvinor.simplelogin.fabric.FabricLogin;
import com.garvinor.simplelogin.fabric.TeleportSyncAccess;

import java.time.Instant;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7472;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class PacketMixin implements TeleportSyncAccess {
    /**
     * Starts true, so the first teleport on a new connection is let through before any sync has
     * been requested.
     */
    private boolean simplelogin$allowPositionSync = true;

    @Override
    public void simplelogin$allowPositionSync() {
        this.simplelogin$allowPositionSync = true;
    }

    // The first teleport after a sync is allowed; later ones that move a restricted player are cancelled.
    @Inject(method = "method_33563", at = @At("HEAD"), cancellable = true)
    private void simplelogin$serverTeleport(double x, double y, double z, float yaw, float pitch,
            Set<?> relative, boolean dismount, CallbackInfo ci) {
        // The flag is cleared whether or not the player is restricted, so one call to
        // simplelogin$allowPositionSync permits exactly one teleport.
        if (this.simplelogin$allowPositionSync) {
            this.simplelogin$allowPositionSync = false;
            return;
        }
        // These are the offsets between the current position and the target. The squared distance
        // is compared below.
        double dx = this.field_14140.method_23317() - x;
        double dy = this.field_14140.method_23318() - y;
        double dz = this.field_14140.method_23321() - z;
        // 1.0E-8 is a squared distance, so the move must be over 1.0E-4 blocks. A teleport to the
        // same spot gives 0 and proceeds. A shift of 0.001 on x gives 1.0E-6 and is cancelled for
        // a restricted connection.
        if (FabricLogin.restrictedConnection(this.field_14140)
                && dx * dx + dy * dy + dz * dz > 1.0E-8D) {
            ci.cancel();
        }
    }

    /**
     * This and each following handler injection cancel at HEAD, so none of the handler body runs
     * for a blocked player. The check is repeated on every packet, so a player is released as soon
     * as FabricLogin.blocked turns false.
     */
    @Inject(method = "method_12073", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleTeleportToEntityPacket(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12064", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePaddleBoat(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12059", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleCustomCommandSuggestions(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_19475", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleChangeDifficulty(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_19476", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleLockDifficulty(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12084", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePickItem(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    /**
     * Movement and vehicle packets use the same blocked check as other actions, not the
     * restrictedConnection check used for server teleports above.
     */
    @Inject(method = "method_12063", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleMovePlayer(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12078", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleMoveVehicle(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12066", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerAction(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12046", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleUseItemOn(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12065", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleUseItem(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12062", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleInteract(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12076", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerClick(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12055", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerButtonClick(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12070", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCreativeModeSlot(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12056", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCarriedItem(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12052", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleAnimate(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12045", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerCommand(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12067", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerInput(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12068", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleClientCommand(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12061", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlaceRecipe(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12053", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleEditBook(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12071", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSignUpdate(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12077", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCommandBlock(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12049", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCommandMinecart(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12051", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetStructureBlock(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_16383", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetJigsawBlock(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_27273", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleJigsawGenerate(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12080", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSelectTrade(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12057", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetBeacon(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12060", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleRenameItem(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    @Inject(method = "method_12083", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerAbilities(CallbackInfo ci) {
        if (FabricLogin.blocked(this.field_14140)) ci.cancel();
    }

    /**
     * The Mixin framework links this to the target's own method_44337. The AssertionError body is
     * never the code that runs once the mixin is applied.
     */
    @Shadow
    private boolean method_44337(String redacted, Instant timestamp) { throw new AssertionError(); }

    /**
     * The injection runs at the call to method_44337 inside method_43667, not at the head, so any
     * handling that comes before that call still happens first.
     */
    @Inject(method = "method_43667", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_3244;method_44337(Ljava/lang/String;Ljava/time/Instant;)Z"),
            cancellable = true)
    private void simplelogin$command(class_7472 packet, CallbackInfo ci) {
        // The limit of -1 still yields at least one element, so index 0 exists even for empty
        // text. For example, "Login abc" gives "login". Locale.ROOT keeps the case mapping the
        // same on every system locale.
        String label = packet.comp_808().split(" ", -1)[0].toLowerCase(Locale.ROOT);
        if (SimpleLogin.COMMANDS.contains(label)) {
            // The placeholder string and the packet's comp_809 value are passed instead of the
            // real command text. Interception happens only when this call returns true.
            if (this.method_44337("[SimpleLogin private command]", packet.comp_809())) {
                FabricLogin.interceptPrivateCommand(this.field_14140, packet.comp_808());
            }
            // The handler is cancelled whether or not the check above passed, so a listed command
            // never continues down the normal path.
            ci.cancel();
        }
    }

    @Shadow public class_3222 field_14140;
}
