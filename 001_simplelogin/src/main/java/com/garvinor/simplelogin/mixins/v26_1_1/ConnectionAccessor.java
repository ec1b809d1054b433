/*
 * Gives code outside the listener a generated getter for the connection field of
 * ServerCommonPacketListenerImpl; Mixin supplies the body.
 */
package com.garvinor.simplelogin.mixins.v26_1_1;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerCommonPacketListenerImpl.class)
public interface ConnectionAccessor {
    @Accessor("connection")
    Connection simplelogin$connection();
}
