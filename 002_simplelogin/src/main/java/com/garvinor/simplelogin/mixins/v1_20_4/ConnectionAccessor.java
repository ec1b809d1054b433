/*
 * Gives other code the Connection held by a server packet listener, through a getter that Mixin
 * generates.
 */
package com.garvinor.simplelogin.mixins.v1_20_4;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Since 1.20.2 the connection field lives in ServerCommonPacketListenerImpl.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
public interface ConnectionAccessor {
    /**
     * The simplelogin$ prefix keeps the generated getter from clashing with methods of the target.
     */
    @Accessor("connection")
    Connection simplelogin$connection();
}
