// Stand-in for Minecraft's CommandRegistryAccess under its intermediary name: passed to command registration, unused here.
package net.minecraft;

public interface class_7157 {
}
