// Stand-in for Minecraft's ServerboundChatCommandSignedPacket: only the command text the mixins read.
package net.minecraft.network.protocol.game;

public record ServerboundChatCommandSignedPacket(String command) {
}
