// Stand-in for Minecraft's Formatting (ChatFormatting) under its intermediary name: one instance per mojang-named ChatFormatting.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public final class class_124 {
    private static final Map<ChatFormatting, class_124> ALL = new EnumMap<>(ChatFormatting.class);

    static {
        for (ChatFormatting format : ChatFormatting.values()) ALL.put(format, new class_124(format));
    }

    /** Reset. */
    public static final class_124 field_1070 = ALL.get(ChatFormatting.RESET);
    final ChatFormatting format;

    private class_124(ChatFormatting format) {
        this.format = format;
    }

    /** The formatting of a § code, or null. */
    public static class_124 method_544(char code) {
        ChatFormatting format = ChatFormatting.getByCode(code);
        return format == null ? null : ALL.get(format);
    }
}
