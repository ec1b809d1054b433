/*
 * Turns a string with § formatting codes into a chat Component, appending the text between codes
 * as literal pieces, each with the style in effect where it starts.
 */
package com.garvinor.simplelogin.adapters.v1_20_5;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** `§`-style formatting without exposing Minecraft version-specific text internals. */
final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.EMPTY;
        int start = 0;
        // Stops one short of the end so charAt(i + 1) is always valid; a trailing lone § and
        // unknown codes stay in the text.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '\u00a7') continue;
            ChatFormatting code = ChatFormatting.getByCode(value.charAt(i + 1));
            if (code == null) continue;
            if (i > start) result.append(VersionBridge.literal(value.substring(start, i)).setStyle(style));
            // A color code starts a fresh style; other codes add to the current one.
            style = code == ChatFormatting.RESET ? Style.EMPTY : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.EMPTY : style).applyFormat(code);
            // Skips the code character and starts the next piece after it; for '§cHi', i becomes 1
            // and start 2.
            start = ++i + 1;
        }
        if (start < value.length()) result.append(VersionBridge.literal(value.substring(start)).setStyle(style));
        return result;
    }

}
