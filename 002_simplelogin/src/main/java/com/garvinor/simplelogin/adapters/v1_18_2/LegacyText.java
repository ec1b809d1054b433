/*
 * Walks the string once. At each section sign followed by a known formatting character, it flushes
 * the text since the last code as a literal in the current style, then updates the style. Unknown
 * codes stay as plain text, and a lone section sign at the end is kept in the tail.
 */
package com.garvinor.simplelogin.adapters.v1_18_2;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Converts legacy section-sign formatting codes into components. */
final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.f_131099_; int start = 0;
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '\u00a7') continue;
            ChatFormatting code = ChatFormatting.m_126645_(value.charAt(i + 1));
            if (code == null) continue;
            if (i > start) result.m_7220_(VersionBridge.literal(value.substring(start, i)).m_6270_(style));
            // A color code starts a fresh style; other format codes stack on the current one
            style = code == ChatFormatting.RESET ? Style.f_131099_ : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.f_131099_ : style).m_131157_(code);
            // Skips past the code character, so for "§ahi" start becomes 2 and "hi" gets the new
            // style.
            start = ++i + 1;
        }
        if (start < value.length()) result.m_7220_(VersionBridge.literal(value.substring(start)).m_6270_(style));
        return result;
    }
}
