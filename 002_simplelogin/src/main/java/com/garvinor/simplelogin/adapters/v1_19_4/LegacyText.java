/*
 * Turns text with §-prefixed format codes into a chat component made of literal pieces, each
 * carrying the style in force where it begins.
 */
package com.garvinor.simplelogin.adapters.v1_19_4;

import net.minecraft.ChatFormatting;

// Parses §-formatting codes into a styled component. Colour codes and §r reset all
// formatting first; other formatting codes are added to the current style.
final class LegacyText {
    static net.minecraft.network.chat.Component parse(String value) {
        net.minecraft.network.chat.MutableComponent result = VersionBridge.literal("");
        net.minecraft.network.chat.Style style = net.minecraft.network.chat.Style.f_131099_;
        int start = 0;
        // Stops one character early, so a lone trailing § stays as plain text, as does a §
        // followed by a character with no formatting.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '§') continue;
            ChatFormatting code = ChatFormatting.m_126645_(value.charAt(i + 1));
            if (code == null) continue;
            // Flushes the text before the code with the style it had so far.
            if (i > start) result.m_7220_(VersionBridge.literal(value.substring(start, i)).m_6270_(style));
            style = code == ChatFormatting.RESET ? net.minecraft.network.chat.Style.f_131099_
                : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0
                ? net.minecraft.network.chat.Style.f_131099_ : style).m_131157_(code);
            // Skips the code character and starts the next piece after it. For "§aHi §lX", "Hi "
            // gets a and "X" gets a plus l.
            start = ++i + 1;
        }
        if (start < value.length()) result.m_7220_(VersionBridge.literal(value.substring(start)).m_6270_(style));
        return result;
    }
}
