/*
 * Turns a string with § formatting codes into a chat Component by cutting it into runs, each
 * appended as a literal with the style in force at that point.
 */
package com.garvinor.simplelogin.adapters.v1_21_9;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.EMPTY;
        int start = 0;
        // The loop stops one character early because a code needs a following character, so a
        // trailing § or an unknown code stays as plain text.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '§') continue;
            ChatFormatting code = ChatFormatting.getByCode(value.charAt(i + 1));
            if (code == null) continue;
            if (i > start) result.append(VersionBridge.literal(value.substring(start, i)).setStyle(style));
            // colour codes start a fresh style, other format codes add to the current one
            style = code == ChatFormatting.RESET ? Style.EMPTY : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.EMPTY : style).applyFormat(code);
            // Skips both the § and its code character.
            start = ++i + 1;
        }
        if (start < value.length()) result.append(VersionBridge.literal(value.substring(start)).setStyle(style));
        return result;
    }
}
