// Stand-in for Minecraft's ChatCommandC2SPacket under its intermediary name: a command a client typed, without its slash.
package net.minecraft;

public record class_7472(String comp_808) {
}
