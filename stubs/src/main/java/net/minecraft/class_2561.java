// Stand-in for Minecraft's Text (Component) under its intermediary name: a mojang-named Component.
package net.minecraft;

import net.minecraft.network.chat.Component;

public interface class_2561 extends Component {
    /** A literal text. */
    static class_5250 method_43470(String text) {
        return new class_5250(Component.literal(text));
    }
}
