// Stand-in for Minecraft's ItemStack under its intermediary name: only passed along by the use-item callback.
package net.minecraft;

public final class class_1799 {
}
