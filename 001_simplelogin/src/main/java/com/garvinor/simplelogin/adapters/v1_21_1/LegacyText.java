/*
 * Turns text with section-sign formatting codes into a chat component, appending each run between
 * codes as a literal with the style then in force.
 */
package com.garvinor.simplelogin.adapters.v1_21_1;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.EMPTY;
        int start = 0;
        // Stops one character short of the end, so a trailing section sign has no code after it
        // and stays as text, as unknown codes do.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '\u00a7') continue;
            ChatFormatting format = ChatFormatting.getByCode(value.charAt(i + 1));
            if (format == null) continue;
            if (i > start) result.append(VersionBridge.literal(value.substring(start, i)).setStyle(style));
            // Color codes start a fresh style; other formats stack on the current one
            style = format == ChatFormatting.RESET ? Style.EMPTY : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.EMPTY : style).applyFormat(format);
            // Skips past the code character. For example, "§aHi §lyou" gives green "Hi " and then
            // green bold "you".
            start = ++i + 1;
        }
        if (start < value.length()) result.append(VersionBridge.literal(value.substring(start)).setStyle(style));
        return result;
    }
}
