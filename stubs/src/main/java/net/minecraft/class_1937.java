// Stand-in for Minecraft's World (Level) under its intermediary name: the callbacks only pass it along.
package net.minecraft;

public final class class_1937 {
}
