/*
 * Exposes the private connection field of ServerGamePacketListenerImpl through a generated getter,
 * giving other code a listener's Connection.
 */
package com.garvinor.simplelogin.mixins.v1_19_4;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerGamePacketListenerImpl.class)
public interface ConnectionAccessor {
	@Accessor("connection")
	Connection simplelogin$connection();
}
