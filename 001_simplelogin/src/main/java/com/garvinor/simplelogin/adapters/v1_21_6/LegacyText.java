/*
 * Turns a string with § formatting codes into a chat Component, appending each run of text between
 * codes with the style in force at that point.
 */
package com.garvinor.simplelogin.adapters.v1_21_6;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.EMPTY;
        int start = 0;
        // Stops one character short of the end so that charAt(i + 1) is safe; a trailing § and
        // unknown codes such as "§z" stay in the text as written.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '§') {
                continue;
            }
            ChatFormatting code = ChatFormatting.getByCode(value.charAt(i + 1));
            if (code == null) {
                continue;
            }
            if (i > start) {
                result.append(VersionBridge.literal(value.substring(start, i)).setStyle(style));
            }
            // A colour code clears earlier formatting, as in legacy chat
            style = code == ChatFormatting.RESET
                ? Style.EMPTY
                : (("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0) ? Style.EMPTY : style).applyFormat(code);
            // Skips the code character. For example, "§aHi §lyou" gives "Hi " in green and "you"
            // in green bold, while "§lA§cB" gives "B" in red without bold.
            i++;
            start = i + 1;
        }
        if (start < value.length()) {
            result.append(VersionBridge.literal(value.substring(start)).setStyle(style));
        }
        return result;
    }
}
