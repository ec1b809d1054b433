// Stand-in for Minecraft's Hand under its intermediary name.
package net.minecraft;

public enum class_1268 {
    field_5808
}
