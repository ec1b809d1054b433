/*
 * Turns a string holding § formatting codes into a chat Component, appending each run of text
 * between codes as a literal carrying the style in force. For example, "§aHi §lyou" gives "Hi " in
 * green and "you" in green plus bold.
 */
package com.garvinor.simplelogin.adapters.v1_19;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.f_131099_;
        int start = 0;
        // Stops one short of the end, so a trailing § with no code after it stays as plain text.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '§') continue;
            ChatFormatting code = ChatFormatting.m_126645_(value.charAt(i + 1));
            // An unknown code is left in the output, § included.
            if (code == null) continue;
            if (i > start) result.m_7220_(VersionBridge.literal(value.substring(start, i)).m_6270_(style));
            // A color code starts from a clean style; other formatting codes stack on the current one.
            style = code == ChatFormatting.RESET ? Style.f_131099_
                    : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0
                    ? Style.f_131099_ : style).m_131157_(code);
            // Skips the § and its code character.
            start = i + 2;
            i++;
        }
        // Appends whatever text follows the last code, or the whole string when it has no codes.
        if (start < value.length()) result.m_7220_(VersionBridge.literal(value.substring(start)).m_6270_(style));
        return result;
    }
}
