// Stand-in for Minecraft's MessageType under its intermediary name: only its Parameters, passed along with a chat message.
package net.minecraft;

public final class class_2556 {
    private class_2556() {
    }

    public static final class class_7602 {
    }
}
