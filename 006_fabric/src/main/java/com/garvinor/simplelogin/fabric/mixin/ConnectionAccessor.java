/*
 * Exposes a class_2535 field of class_8609 for reading through a generated Mixin accessor.
 */
package com.garvinor.simplelogin.fabric.mixin;

import net.minecraft.class_2535;
import net.minecraft.class_8609;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Mixin applies this interface to class_8609, so casting an instance to it lets callers read
 * field_45013.
 */
@Mixin(class_8609.class)
public interface ConnectionAccessor { @Accessor("field_45013") class_2535 simplelogin$connection(); }
