/*
 * Exposes the connection field of ServerGamePacketListenerImpl through simplelogin$connection, so
 * other code can reach a player's network Connection.
 */
package com.garvinor.simplelogin.mixins.v1_20_1;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerGamePacketListenerImpl.class)
public interface ConnectionAccessor {
    @Accessor("connection")
    Connection simplelogin$connection();
}
