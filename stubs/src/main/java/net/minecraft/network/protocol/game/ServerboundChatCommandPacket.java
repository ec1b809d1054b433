// Stand-in for Minecraft's ServerboundChatCommandPacket: only the command text the mixins read.
package net.minecraft.network.protocol.game;

public record ServerboundChatCommandPacket(String command) {
    /** command under its SRG name, as the Forge 1.19 to 1.20.4 mixins read it. */
    public String m_237932_() { return command; }
}
