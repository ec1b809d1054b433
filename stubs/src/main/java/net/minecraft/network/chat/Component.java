// Stand-in for Minecraft's Component: chat text; getString() is the plain text without styles.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) { return new MutableComponent(text); }

    /** literal under its SRG name. */
    static MutableComponent m_237113_(String text) { return literal(text); }

    String getString();
}
