/*
 * Turns a string with section-sign formatting codes into a chat component: each run of plain text
 * between recognised codes becomes a literal child carrying the style in force, and unrecognised
 * codes stay as text.
 */
package com.garvinor.simplelogin.adapters.v1_20_1;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.f_131099_;
        int start = 0;
        // Stops one short of the end, so a trailing section sign has no code after it and stays as
        // text.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '§') {
                continue;
            }
            ChatFormatting code = ChatFormatting.m_126645_(value.charAt(i + 1));
            if (code == null) {
                continue;
            }
            if (i > start) {
                result.m_7220_(VersionBridge.literal(value.substring(start, i)).m_6270_(style));
            }
            // A colour code clears earlier formatting; other codes add to the current style
            style = code == ChatFormatting.RESET
                    ? Style.f_131099_
                    : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0
                            ? Style.f_131099_ : style).m_131157_(code);
            // Skips the code character, so "§cHi §lthere" gives "Hi " in red, then "there" in red
            // and bold.
            start = ++i + 1;
        }
        if (start < value.length()) {
            result.m_7220_(VersionBridge.literal(value.substring(start)).m_6270_(style));
        }
        return result;
    }
}
