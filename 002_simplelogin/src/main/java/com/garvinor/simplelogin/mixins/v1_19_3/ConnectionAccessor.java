/*
 * Exposes the connection field of ServerGamePacketListenerImpl: Mixin generates the getter, and
 * callers cast a listener to ConnectionAccessor to read it.
 */
package com.garvinor.simplelogin.mixins.v1_19_3;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerGamePacketListenerImpl.class)
public interface ConnectionAccessor {

    @Accessor("connection")
    Connection simplelogin$connection();
}
