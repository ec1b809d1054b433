/*
 * Turns a string with section-sign formatting codes into a chat Component, appending each run of
 * text with the style active before it. Unknown codes and a trailing section sign stay as literal
 * text. For example, "§aHi§lX" gives "Hi" in green, then "X" in green bold.
 */
package com.garvinor.simplelogin.adapters.v1_21_3;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.EMPTY;
        int start = 0;
        // Stops one short of the end, so a section sign in last position has no code to read and
        // stays as text.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '\u00a7') continue;
            ChatFormatting code = ChatFormatting.getByCode(value.charAt(i + 1));
            if (code == null) continue;
            if (i > start) result.append(VersionBridge.literal(value.substring(start, i)).setStyle(style));
            // Reset clears the style; a colour code starts from a clean style like in legacy chat.
            style = code == ChatFormatting.RESET ? Style.EMPTY : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.EMPTY : style).applyFormat(code);
            // Skips the code character so the next text run begins after it.
            start = ++i + 1;
        }
        if (start < value.length()) result.append(VersionBridge.literal(value.substring(start)).setStyle(style));
        return result;
    }
}
