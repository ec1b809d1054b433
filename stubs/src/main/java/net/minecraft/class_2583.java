// Stand-in for Minecraft's Style under its intermediary name: wraps the mojang-named Style.
package net.minecraft;

import net.minecraft.network.chat.Style;

public final class class_2583 {
    /** The empty style. */
    public static final class_2583 field_24360 = new class_2583(Style.EMPTY);
    final Style style;

    private class_2583(Style style) {
        this.style = style;
    }

    /** With a formatting added. */
    public class_2583 method_27706(class_124 format) {
        return new class_2583(style.applyFormat(format.format));
    }
}
