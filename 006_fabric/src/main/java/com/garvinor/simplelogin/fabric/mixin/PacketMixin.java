/*
 * Gates class_3244's incoming handlers on FabricLogin checks for its player field_14140, and adds
 * a per-handler flag that lets one position sync through. Most injections cancel at head when
 * FabricLogin.blocked is true. method_33563 instead uses restrictedConnection plus a distance
 * test, and method_45010 defers to interceptPrivateCommand. Implementing TeleportSyncAccess lets
 * other code, such as RespawnSyncMixin, re-arm the flag by casting the handler.
 */
package com.garvinor.simplelogin.fabric.mixin;

import com.garvinor.simplelogin.fabric.FabricLogin;
import com.garvinor.simplelogin.fabric.TeleportSyncAccess;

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
     * Every injection reads this shadowed player at call time, so each check applies to whatever
     * player the field holds when the handler runs.
     */
    @Shadow public class_3222 field_14140;
    /**
     * Starts true, so the first method_33563 call on a new handler always passes. Each pass clears
     * it, and only simplelogin$allowPositionSync sets it again. The state belongs to one handler
     * instance and is not shared between players.
     */
    private boolean simplelogin$allowPositionSync = true;

    /**
     * Sets the flag rather than counting, so two calls before a sync still let only one
     * method_33563 call through.
     */
    @Override
    public void simplelogin$allowPositionSync() {
        simplelogin$allowPositionSync = true;
    }

    @Inject(method = "method_33563", at = @At("HEAD"), cancellable = true)
    private void simplelogin$serverTeleport(double x, double y, double z, float yaw, float pitch, Set<?> relative, boolean dismount, CallbackInfo ci) {
        // One position sync is let through after it was allowed; later real moves are held back for restricted players
        if (simplelogin$allowPositionSync) {
            // Clearing before returning makes the permission single-use. The return also skips the
            // distance test below, so even a restricted connection gets this one call through.
            simplelogin$allowPositionSync = false;
            return;
        }
        // The offsets run from the player's current coordinates to the target x, y and z. For
        // example, a player at (10, 64, 10) sent to (10, 64, 10.001) gives dx = 0, dy = 0, dz =
        // -0.001.
        double dx = this.field_14140.method_23317() - x;
        double dy = this.field_14140.method_23318() - y;
        double dz = this.field_14140.method_23321() - z;
        // Comparing the squared distance with 1.0E-8 avoids a square root and acts as a threshold
        // of 1.0E-4 units. In the example, 0.001² = 1.0E-6 exceeds it, so a restricted connection
        // is cancelled. A target equal to the current position gives 0 and always runs.
        if (FabricLogin.restrictedConnection(this.field_14140) && dx * dx + dy * dy + dz * dz > 1.0E-8) ci.cancel();
    }

    /**
     * This and the following one-line handlers share one rule: when FabricLogin.blocked is true
     * for field_14140, the callback is cancelled at head and the vanilla handler body is skipped.
     * Adding another gated handler means copying this pattern with the matching intermediary name.
     */
    @Inject(method = "method_12073", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleTeleportToEntityPacket(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12064", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePaddleBoat(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12059", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleCustomCommandSuggestions(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_19475", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleChangeDifficulty(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_19476", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleLockDifficulty(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12084", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePickItem(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    /**
     * method_12063 and method_12078 are gated by blocked. The server-side path in method_33563
     * uses restrictedConnection instead, so changing one check does not change the other.
     */
    @Inject(method = "method_12063", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleMovePlayer(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12078", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleMoveVehicle(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12066", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerAction(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12046", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleUseItemOn(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12065", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleUseItem(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12062", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleInteract(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12076", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerClick(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12055", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerButtonClick(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12070", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCreativeModeSlot(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12056", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCarriedItem(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12052", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleAnimate(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12045", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerCommand(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12067", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerInput(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12068", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleClientCommand(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12061", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlaceRecipe(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12053", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleEditBook(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12071", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSignUpdate(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12077", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCommandBlock(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12049", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCommandMinecart(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12051", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetStructureBlock(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_16383", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetJigsawBlock(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_27273", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleJigsawGenerate(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12080", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSelectTrade(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12057", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetBeacon(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12060", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleRenameItem(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    @Inject(method = "method_12083", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerAbilities(CallbackInfo ci) { if (FabricLogin.blocked(this.field_14140)) ci.cancel(); }

    /**
     * Unlike the handlers above, this one passes the packet's comp_808 value to
     * interceptPrivateCommand and cancels only when that returns true. Otherwise the packet is
     * handled normally, even for a blocked player, so the whole decision lies in FabricLogin.
     */
    @Inject(method = "method_45010", at = @At("HEAD"), cancellable = true)
    private void simplelogin$command(class_7472 packet, CallbackInfo ci) {
        if (FabricLogin.interceptPrivateCommand(this.field_14140, packet.comp_808())) ci.cancel();
    }
}
