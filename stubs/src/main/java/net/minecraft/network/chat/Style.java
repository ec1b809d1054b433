// Stand-in for Minecraft's Style: an immutable set of a colour and formats.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(EnumSet.noneOf(ChatFormatting.class));
    /** EMPTY under its SRG name. */
    public static final Style f_131099_ = EMPTY;
    private final Set<ChatFormatting> formats;

    private Style(Set<ChatFormatting> formats) { this.formats = formats; }

    /** A colour replaces the colour, a format adds to the others, RESET clears all. */
    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        EnumSet<ChatFormatting> next = EnumSet.noneOf(ChatFormatting.class);
        next.addAll(formats);
        if (format.isColor()) next.removeIf(ChatFormatting::isColor);
        next.add(format);
        return new Style(next);
    }

    public Style m_131157_(ChatFormatting format) { return applyFormat(format); }

    @Override public String toString() { return "Style" + formats; }
}
