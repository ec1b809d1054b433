/*
 * After MinecraftServer.runServer returns, stops night-config's default FileWatcher, but only on
 * dedicated servers; an integrated server skips it.
 */
package com.garvinor.simplelogin.mixins.v1_21;

import com.electronwill.nightconfig.core.file.FileWatcher;

import net.minecraft.server.MinecraftServer;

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
            FileWatcher.defaultInstance().stop();
    }
}
