/*
 * Turns text with § formatting codes into a chat Component, appending one styled literal for each
 * run of text between codes.
 */
package com.garvinor.simplelogin.adapters.v1_20_2;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal(""); Style style = Style.EMPTY; int start = 0;
        // The loop stops one character early because a code needs a following letter; a trailing
        // §, or one followed by an unknown letter, stays in the text.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '§') continue; ChatFormatting code = ChatFormatting.getByCode(value.charAt(i + 1)); if (code == null) continue;
            // Text before the code is flushed with the style in effect up to here, so "§aHi§lyo"
            // gives green "Hi" and green bold "yo".
            if (i > start) result.append(VersionBridge.literal(value.substring(start, i)).setStyle(style));
            // Color codes start from a fresh style, other format codes stack on the current one
            style = code == ChatFormatting.RESET ? Style.EMPTY : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.EMPTY : style).applyFormat(code); i++; start = i + 1;
        }
        // Text after the last code keeps the final style.
        if (start < value.length()) result.append(VersionBridge.literal(value.substring(start)).setStyle(style)); return result;
    }
}
