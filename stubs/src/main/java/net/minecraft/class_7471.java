// Stand-in for Minecraft's SignedMessage under its intermediary name: the text a player sent to chat.
package net.minecraft;

public record class_7471(String text) {
}
