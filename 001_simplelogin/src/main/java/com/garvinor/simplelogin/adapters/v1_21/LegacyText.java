/*
 * Turns text with section-sign formatting codes into a chat Component, appending each run of plain
 * text with the style in force at that point.
 */
package com.garvinor.simplelogin.adapters.v1_21;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.EMPTY;
        int start = 0;

        // Stops before the last character because a code needs a following character, so a
        // trailing section sign or an unknown code stays as literal text.
        for(int i = 0; i < value.length() - 1; i++) {
            if(value.charAt(i) != '\u00a7') continue;
            ChatFormatting code = ChatFormatting.getByCode(value.charAt(i + 1));
            if(code == null) continue;
            if(i > start) result.append(VersionBridge.literal(value.substring(start, i)).setStyle(style));
            // Colour codes reset the style; other format codes add to it
            style = code == ChatFormatting.RESET
              ? Style.EMPTY
              : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.EMPTY : style)
                .applyFormat(code);
            // Skips both code characters; for example, "§cHi§lX" gives "Hi" in red and "X" in red
            // bold.
            start = i + 2;
            i++;
        }
        // Appends the rest; an empty input yields an empty literal with no children.
        if(start < value.length()) result.append(VersionBridge.literal(value.substring(start)).setStyle(style));
        return result;
    }
}
