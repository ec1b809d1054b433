/*
 * Turns a string with § formatting codes into a chat component by cutting it into literal
 * segments, each styled by the codes that came before it.
 */
package com.garvinor.simplelogin.adapters.v1_18_1;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.f_131099_;
        int start = 0;
        // Stops one before the end, so a trailing lone § stays as text. An unrecognised code
        // character leaves both characters in the text.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '\u00a7') continue;
            ChatFormatting code = ChatFormatting.m_126645_(value.charAt(i + 1));
            if (code == null) continue;
            // "§aHi §lyo" gives "Hi " styled a, then "yo" styled a plus l, since l is not a hex
            // digit.
            if (i > start) result.m_7220_(VersionBridge.literal(value.substring(start, i)).m_6270_(style));
            // A colour code starts a fresh style, other codes add to the current one
            style = code == ChatFormatting.RESET ? Style.f_131099_
                    : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.f_131099_ : style).m_131157_(code);
            start = i + 2; i++;
        }
        // Adds the remaining tail; an empty input returns the empty root.
        if (start < value.length()) result.m_7220_(VersionBridge.literal(value.substring(start)).m_6270_(style));
        return result;
    }
}
