/*
 * Turns text with section-sign formatting codes into a chat component, appending each text run
 * with the style in effect at that point. Unknown codes and a final lone section sign stay as
 * literal text.
 */
package com.garvinor.simplelogin.adapters.v1_21_5;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        var result = VersionBridge.literal("");
        Style style = Style.EMPTY;
        int start = 0;
        // Stops one character early so charAt(i + 1) is always in range.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) == '§') {
                ChatFormatting code = ChatFormatting.getByCode(value.charAt(i + 1));
                if (code != null) {
                    if (i > start) {
                        result.append(VersionBridge.literal(value.substring(start, i)).setStyle(style));
                    }
                    // A colour code starts a fresh style; other format codes add to the current one.
                    style = code == ChatFormatting.RESET ? Style.EMPTY : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.EMPTY : style).applyFormat(code);
                    // Skips the code character too: for "§aHi", i becomes 1 and the next run
                    // starts at 2.
                    start = ++i + 1;
                }
            }
        }
        if (start < value.length()) {
            result.append(VersionBridge.literal(value.substring(start)).setStyle(style));
        }
        return result;
    }
}
