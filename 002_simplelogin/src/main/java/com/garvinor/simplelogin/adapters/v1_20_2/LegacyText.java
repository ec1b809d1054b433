/*
 * Turns a string containing § codes into a chat Component, appending one literal child per run of
 * text with the style in force at that point.
 */
package com.garvinor.simplelogin.adapters.v1_20_2;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        var result = VersionBridge.literal("");
        var style = Style.f_131099_;
        int start = 0;
        // The loop stops one character short, so a trailing § has no code character and stays in
        // the output as text.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '§') {
                continue;
            }
            var code = ChatFormatting.m_126645_(value.charAt(i + 1));
            // Codes that ChatFormatting does not recognise are left in the output as plain text.
            if (code == null) {
                continue;
            }
            // Example: for "§ahi§lx", nothing is appended at i=0; at i=4, "hi" is appended with
            // the a style, and then "x" gets a plus l at the end.
            if (i > start) {
                result.m_7220_(VersionBridge.literal(value.substring(start, i)).m_6270_(style));
            }
            // Color codes clear earlier formatting; format codes add to the current style
            style = code == ChatFormatting.RESET
                    ? Style.f_131099_
                    : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0
                    ? Style.f_131099_ : style).m_131157_(code);
            // Skips the code character too: i moves onto it, and start lands just past it.
            start = ++i + 1;
        }
        if (start < value.length()) {
            result.m_7220_(VersionBridge.literal(value.substring(start)).m_6270_(style));
        }
        return result;
    }
}
