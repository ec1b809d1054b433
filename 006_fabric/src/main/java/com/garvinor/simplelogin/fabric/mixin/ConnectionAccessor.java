package com.garvinor.simplelogin.fabric.mixin;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives code outside this class read access to the listener's private connection field.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
public interface ConnectionAccessor { @Accessor("connection") Connection simplelogin$connection(); }
