/*
 * Turns text containing section-sign formatting codes into a chat Component. Each run of text
 * between codes is added as a literal sibling with the style that was in effect before it.
 */
package com.garvinor.simplelogin.adapters.v1_20_4;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.f_131099_;
        int start = 0;
        // Stops one before the end, so a trailing section sign has no code and stays as text;
        // unknown codes are also kept as text.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '\u00a7') continue;
            ChatFormatting code = ChatFormatting.m_126645_(value.charAt(i + 1));
            if (code == null) continue;
            if (i > start) result.m_7220_(VersionBridge.literal(value.substring(start, i)).m_6270_(style));
            // Colour codes start a fresh style; other formatting codes stack on the current one
            style = code == ChatFormatting.RESET ? Style.f_131099_ : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.f_131099_ : style).m_131157_(code);
            // Skips the code character, so for "§aHi" start becomes 2.
            start = ++i + 1;
        }
        if (start < value.length()) result.m_7220_(VersionBridge.literal(value.substring(start)).m_6270_(style));
        return result;
    }
}
