// Stand-in for Minecraft's TypedActionResult under its intermediary name: an answer with the value it concerns.
package net.minecraft;

public final class class_1271<T> {
    private final class_1269 result;
    private final T value;

    private class_1271(class_1269 result, T value) {
        this.result = result;
        this.value = value;
    }

    /** Pass. */
    public static <T> class_1271<T> method_22430(T value) {
        return new class_1271<>(class_1269.field_5811, value);
    }

    /** Fail. */
    public static <T> class_1271<T> method_22431(T value) {
        return new class_1271<>(class_1269.field_5814, value);
    }

    /** The answer. */
    public class_1269 method_5467() {
        return result;
    }
}
