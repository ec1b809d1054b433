// Stand-in for Minecraft's MutableComponent: a text with a style and appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) { this.text = text; }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }

    public Style getStyle() { return style; }

    /** SRG names of append and setStyle. */
    public MutableComponent m_7220_(Component sibling) { return append(sibling); }

    public MutableComponent m_6270_(Style style) { return setStyle(style); }

    @Override public String getString() {
        StringBuilder plain = new StringBuilder(text);
        for (Component sibling : siblings) plain.append(sibling.getString());
        return plain.toString();
    }
}
