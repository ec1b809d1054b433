/*
 * Scans the string for a section sign followed by a known code, flushes the pending text with the
 * current style, then updates the style. A section sign with an unknown code or at the end stays
 * as plain text. For example, "§cHi §lthere" yields "Hi " in red and "there" in red bold.
 */
package com.garvinor.simplelogin.adapters.v26_1_2;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Converts legacy '§' formatting codes into a styled component. */
final class LegacyText {
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.EMPTY;
        int start = 0;
        // Stops one short of the end so charAt(i + 1) is always in range.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != '§') continue;
            ChatFormatting code = ChatFormatting.getByCode(value.charAt(i + 1));
            if (code == null) continue;
            if (i > start) result.append(VersionBridge.literal(value.substring(start, i)).setStyle(style));
            // colour codes reset any earlier formatting, format codes stack on the current style
            style = code == ChatFormatting.RESET ? Style.EMPTY : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.EMPTY : style).applyFormat(code);
            // Skips the code character; the next text segment starts after it.
            start = ++i + 1;
        }
        // Flushes whatever follows the last code.
        if (start < value.length()) result.append(VersionBridge.literal(value.substring(start)).setStyle(style));
        return result;
    }
}
