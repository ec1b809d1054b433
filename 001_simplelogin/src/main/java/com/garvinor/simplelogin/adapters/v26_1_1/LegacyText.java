/*
 * Turns strings with legacy section-sign codes into a chat component by splitting the text at each
 * known code and giving each piece the style in effect at that point.
 */
package com.garvinor.simplelogin.adapters.v26_1_1;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    /** Converts legacy section-sign formatting codes into a component; a colour code starts a fresh style. */
    static Component parse(String value) {
        MutableComponent result = VersionBridge.literal("");
        Style style = Style.EMPTY;
        int previous = 0;
        // Stops one character early, so a prefix at the very end has no code and stays as literal
        // text.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) != ChatFormatting.PREFIX_CODE) continue;
            ChatFormatting formatting = ChatFormatting.getByCode(value.charAt(i + 1));
            // Unknown codes are skipped as codes and stay in the text.
            if (formatting == null) continue;
            if (i > previous) result.append(VersionBridge.literal(value.substring(previous, i)).setStyle(style));
            // "§lA§cB" gives a bold "A" and a red, non-bold "B". A non-colour code such as §o adds
            // to the current style.
            style = formatting == ChatFormatting.RESET ? Style.EMPTY : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.EMPTY : style).applyFormat(formatting);
            // Skips the code character, so the next piece starts right after it.
            previous = ++i + 1;
        }
        if (previous < value.length()) result.append(VersionBridge.literal(value.substring(previous)).setStyle(style));
        return result;
    }
}
