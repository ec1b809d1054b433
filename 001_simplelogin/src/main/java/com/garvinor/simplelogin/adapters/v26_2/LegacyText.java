/*
 * Turns text with legacy section-sign formatting codes into a chat Component, appending each run
 * of plain text with the style in force where the run starts.
 */
package com.garvinor.simplelogin.adapters.v26_2;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String s) {
        MutableComponent out = VersionBridge.literal("");
        Style active = Style.EMPTY;
        int start = 0;

        // Stops one short of the end because a code needs a following character; a trailing prefix
        // or an unknown code stays in the text.
        for(int i = 0; i < s.length() - 1; ++i) {
            if (s.charAt(i) == ChatFormatting.PREFIX_CODE) {
                ChatFormatting format = ChatFormatting.getByCode(s.charAt(i + 1));
                if (format != null) {
                    if (i > start) {
                        out.append(VersionBridge.literal(s.substring(start, i)).setStyle(active));
                    }

                    // Colour codes start from a clean style, other codes add to the current one
                    active = format == ChatFormatting.RESET ? Style.EMPTY : ("0123456789abcdef".indexOf(Character.toLowerCase(s.charAt(i + 1))) >= 0 ? Style.EMPTY : active).applyFormat(format);
                    // Skips the code character. Example: "§aHi§lX" gives "Hi" in green, then "X"
                    // in green and bold.
                    start = ++i + 1;
                }
            }
        }

        if (start < s.length()) {
            out.append(VersionBridge.literal(s.substring(start)).setStyle(active));
        }

        return out;
    }
}
