/*
 * Turns text with § codes into a chain of literal components, each styled by the codes before it.
 */
package com.garvinor.simplelogin.adapters.v1_18;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Converts legacy §-codes into 1.18 chat components. */
final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.f_131099_;
        int start = 0;
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '§') continue;
            // An unknown code leaves both characters as text. The loop stops one short of the end,
            // so a trailing lone § also stays literal.
            ChatFormatting code = ChatFormatting.m_126645_(value.charAt(i + 1));
            if (code == null) continue;
            if (i > start) result.m_7220_(VersionBridge.literal(value.substring(start, i)).m_6270_(style));
            // Reset clears the style. A hex digit starts a fresh style with that colour. Any other
            // code adds to the current style, so "§cA§lB" styles B with both codes.
            style = code == ChatFormatting.RESET ? Style.f_131099_
                    : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0
                    ? Style.f_131099_ : style).m_131157_(code);
            // Skips the code character; the next run of text starts after it.
            start = ++i + 1;
        }
        if (start < value.length()) result.m_7220_(VersionBridge.literal(value.substring(start)).m_6270_(style));
        return result;
    }
}
