/*
 * Turns text with § formatting codes into a chat component by walking the string, appending each
 * run of plain text with the style in force, and updating the style at each recognised code.
 */
package com.garvinor.simplelogin.adapters.v1_19_1;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String text) {
        MutableComponent output = VersionBridge.literal("");
        Style style = Style.f_131099_;
        int start = 0;
        // The bound stops before the last character, so a trailing § with no code after it stays
        // as text, and an empty string returns an empty component.
        for (int i = 0; i < text.length() - 1; i++) {
            if (text.charAt(i) != '§') continue;
            ChatFormatting format = ChatFormatting.m_126645_(text.charAt(i + 1));
            // A § followed by a character that has no formatting is kept as ordinary text.
            if (format == null) continue;
            if (i > start) output.m_7220_(VersionBridge.literal(text.substring(start, i)).m_6270_(style));
            if (format == ChatFormatting.RESET) style = Style.f_131099_;
            else {
                // Colour codes clear any earlier formatting, as in legacy chat.
                if ("0123456789abcdef".indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0) style = Style.f_131099_;
                style = style.m_131157_(format);
            }
            // Skips the code character and starts the next run after it; for §cAB§lC, AB gets the
            // c style and C gets c plus l.
            start = 2 + i++;
        }
        if (start < text.length()) output.m_7220_(VersionBridge.literal(text.substring(start)).m_6270_(style));
        return output;
    }

}
