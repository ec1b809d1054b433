// Stand-in for Minecraft's EntityHitResult under its intermediary name: the callbacks only pass it along.
package net.minecraft;

public final class class_3966 {
}
