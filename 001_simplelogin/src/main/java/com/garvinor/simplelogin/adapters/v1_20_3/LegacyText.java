/*
 * Turns a string with section-sign codes into a chain of literal components, where each run of
 * text carries the style in force before it.
 */
package com.garvinor.simplelogin.adapters.v1_20_3;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    // Converts section-sign formatting codes into styled components.
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.EMPTY; int start = 0;
        // The loop stops one character short of the end, so a trailing lone section sign stays as
        // text; unknown codes are also kept.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '§') continue;
            ChatFormatting code = ChatFormatting.getByCode(value.charAt(i + 1));
            if (code == null) continue;
            if (i > start) result.append(VersionBridge.literal(value.substring(start, i)).setStyle(style));
            // A colour code clears earlier formatting, other codes add to it.
            style = code == ChatFormatting.RESET ? Style.EMPTY : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.EMPTY : style).applyFormat(code);
            // Skips the code character; §aHi§lX gives a green Hi, then a green bold X.
            start = ++i + 1;
        }
        if (start < value.length()) result.append(VersionBridge.literal(value.substring(start)).setStyle(style));
        return result;
    }
}
