/*
 * Mixin accessor on class_8609: cast an instance to this interface and call
 * simplelogin$connection() to read its field_45013 as a class_2535.
 */
package com.garvinor.simplelogin.fabric.mixin;

import net.minecraft.class_2535;
import net.minecraft.class_8609;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8609.class)
public interface ConnectionAccessor {
    @Accessor("field_45013")
    class_2535 simplelogin$connection();
}
