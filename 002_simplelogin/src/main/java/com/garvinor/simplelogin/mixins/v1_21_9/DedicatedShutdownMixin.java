/*
 * After MinecraftServer.runServer returns on a dedicated server, calls
 * ConfigTracker.INSTANCE.forceUnload(); integrated servers are left alone.
 */
package com.garvinor.simplelogin.mixins.v1_21_9;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.config.ConfigTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class DedicatedShutdownMixin {
    /**
     * A RETURN injection fires on a normal return from runServer, not when the method exits by
     * throwing.
     */
    @Inject(method = "runServer", at = @At("RETURN"))
    private void simplelogin$closeLoaderWatchers(CallbackInfo callback) {
        if (((MinecraftServer) (Object) this).isDedicatedServer())
            ConfigTracker.INSTANCE.forceUnload();
    }
}
