/*
 * Each hook runs at the HEAD of a ServerGamePacketListenerImpl method and asks FmlLogin afresh on
 * every call, using the shadowed player f_9743_. The only state kept per listener is the
 * allowPositionSync flag. The TeleportSyncAccess method sets it, and the teleport hook clears it
 * on the next server teleport. A caller that must move a restricted player therefore calls
 * simplelogin$allowPositionSync first, and that grant covers one teleport only. Packet handlers
 * test blocked, the teleport hook tests restrictedConnection, and chat commands pass only through
 * interceptPrivateCommand.
 */
package com.garvinor.simplelogin.mixins.v1_20_3;

import com.garvinor.simplelogin.adapters.v1_20_3.FmlLogin;
import com.garvinor.simplelogin.adapters.v1_20_3.TeleportSyncAccess;

import java.util.Set;

import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The game packet listener of one connection: one allowed position sync, then teleports of a
 * restricted connection held back; the listed handlers dropped for a blocked player; this mod's
 * chat commands handed to FmlLogin before the normal command path.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PacketMixin implements TeleportSyncAccess {
    /**
     * Shadow of the target's player field. It is read at each call and never stored here, so every
     * decision below uses the player this listener holds at that moment.
     */
    @Shadow public ServerPlayer f_9743_;
    /**
     * Starts true so the first position sync on a new connection always goes through.
     */
    private boolean simplelogin$allowPositionSync = true;

    /**
     * Re-arms the one-shot grant. The flag is a boolean, not a count, so calling this twice before
     * a teleport still lets only one teleport through.
     */
    @Override
    public void simplelogin$allowPositionSync() {
        simplelogin$allowPositionSync = true;
    }

    /**
     * The coordinates are captured so they can be compared with the player's position. Yaw, pitch
     * and the relative set take no part in the decision.
     */
    @Inject(method = "teleport(DDDFFLjava/util/Set;)V", at = @At("HEAD"), cancellable = true)
    private void simplelogin$serverTeleport(double x, double y, double z, float yaw, float pitch, Set<?> relative, CallbackInfo ci) {
        // The allowance is used up by the next sync, whatever the player's state.
        if (simplelogin$allowPositionSync) {
            // Clearing the flag before the early return is what makes the grant single-use;
            // without it every later teleport would skip the check.
            simplelogin$allowPositionSync = false;
            return;
        }
        // dx, dy and dz are the player's m_20185_, m_20186_ and m_20189_ values minus x, y and z.
        // Only their squared sum is used, so the sign of each gap does not matter.
        double dx = this.f_9743_.m_20185_() - x;
        double dy = this.f_9743_.m_20186_() - y;
        // Worked example: gaps of 0.00005, 0 and 0 give 2.5E-9, which is under 1.0E-8, so the
        // teleport runs. Gaps of 0.001, 0 and 0 give 1.0E-6, so on a restricted connection it is
        // cancelled. restrictedConnection is tested first, so for an unrestricted connection the
        // distance never decides anything.
        double dz = this.f_9743_.m_20189_() - z;
        // Syncs to where the player already stands (within 0.0001 blocks) always pass.
        if (FmlLogin.restrictedConnection(this.f_9743_) && dx * dx + dy * dy + dz * dz > 1.0E-8) ci.cancel();
    }

    /**
     * Each handler below cancels at HEAD for a blocked player, so none of its own code runs.
     */
    @Inject(method = "handleTeleportToEntityPacket", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleTeleportToEntityPacket(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    /**
     * These handlers return nothing, so cancel alone is enough, unlike hooks that must supply a
     * return value. The test is repeated per packet, so once blocked returns false the next packet
     * is handled normally.
     */
    @Inject(method = "handlePaddleBoat", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePaddleBoat(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    /**
     * Suggestions are dropped for a blocked player, yet handleChatCommand below has no blocked
     * test. Commands reach FmlLogin only through interceptPrivateCommand.
     */
    @Inject(method = "handleCustomCommandSuggestions", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleCustomCommandSuggestions(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleChangeDifficulty", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleChangeDifficulty(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleLockDifficulty", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleLockDifficulty(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handlePickItem", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePickItem(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    /**
     * Move packets from the client go through this blocked test, while server teleports go through
     * the restrictedConnection test in simplelogin$serverTeleport. The two directions of movement
     * therefore follow different FmlLogin answers.
     */
    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleMovePlayer(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleMoveVehicle", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleMoveVehicle(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerAction(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleUseItemOn", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleUseItemOn(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleUseItem", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleUseItem(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleInteract", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleInteract(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    /**
     * Container handlers share the blocked test, so a player for whom blocked returns false
     * reaches them even when restrictedConnection would return true.
     */
    @Inject(method = "handleContainerClick", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerClick(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleContainerButtonClick", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerButtonClick(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleSetCreativeModeSlot", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCreativeModeSlot(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleSetCarriedItem", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCarriedItem(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleAnimate", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleAnimate(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handlePlayerCommand", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerCommand(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handlePlayerInput", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerInput(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleClientCommand", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleClientCommand(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handlePlaceRecipe", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlaceRecipe(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleEditBook", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleEditBook(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleSignUpdate", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSignUpdate(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    /**
     * The block and minecart editing handlers from here to handleJigsawGenerate are gated only by
     * blocked, the same as the handlers above.
     */
    @Inject(method = "handleSetCommandBlock", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCommandBlock(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleSetCommandMinecart", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetCommandMinecart(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleSetStructureBlock", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetStructureBlock(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleSetJigsawBlock", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetJigsawBlock(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleJigsawGenerate", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleJigsawGenerate(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleSelectTrade", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSelectTrade(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleSetBeacon", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleSetBeacon(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handleRenameItem", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleRenameItem(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    @Inject(method = "handlePlayerAbilities", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handlePlayerAbilities(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    /**
     * Slot state changes in a container are dropped under the same blocked test as the container
     * click handlers above.
     */
    @Inject(method = "handleContainerSlotStateChanged", at = @At("HEAD"), cancellable = true)
    private void simplelogin$handleContainerSlotStateChanged(CallbackInfo ci) { if (FmlLogin.blocked(this.f_9743_)) ci.cancel(); }

    /**
     * The packet is dropped only when interceptPrivateCommand took the command.
     */
    @Inject(method = "handleChatCommand", at = @At("HEAD"), cancellable = true)
    private void simplelogin$command(ServerboundChatCommandPacket packet, CallbackInfo ci) {
        // The player and the value from packet.m_237932_() go to interceptPrivateCommand. A false
        // answer leaves the packet to the original handler, so commands it does not take run as
        // usual.
        if (FmlLogin.interceptPrivateCommand(this.f_9743_, packet.m_237932_())) ci.cancel();
    }
}
