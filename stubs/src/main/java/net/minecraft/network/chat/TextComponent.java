// Stand-in for Minecraft's TextComponent (game 1.17 to 1.18.2): a literal text, what Component.literal later became.
package net.minecraft.network.chat;

public class TextComponent extends MutableComponent {
    public TextComponent(String text) { super(text); }
}
