// Stand-in for Minecraft's MutableText (MutableComponent) under its intermediary name: wraps the mojang-named MutableComponent.
package net.minecraft;

import net.minecraft.network.chat.MutableComponent;

public final class class_5250 implements class_2561 {
    private final MutableComponent text;

    class_5250(MutableComponent text) {
        this.text = text;
    }

    /** Appends a part. */
    public class_5250 method_10852(class_2561 sibling) {
        text.append(sibling);
        return this;
    }

    /** Sets the style. */
    public class_5250 method_10862(class_2583 style) {
        text.setStyle(style.style);
        return this;
    }

    @Override
    public String getString() {
        return text.getString();
    }
}
