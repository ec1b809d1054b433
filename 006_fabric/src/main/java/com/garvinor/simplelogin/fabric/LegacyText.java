/*
 * Converts a string with section-sign codes into styled text, appending each run of text with the
 * style set by the codes before it.
 */
package com.garvinor.simplelogin.fabric;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

final class LegacyText {
    static class_2561 parse(String value) {
        class_5250 result = VersionBridge.literal("");
        class_2583 style = class_2583.field_24360;
        int start = 0;
        // Ends one character early, so a trailing section sign stays literal; unknown codes are
        // also left in the text.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) == '\u00a7') {
                class_124 code = class_124.method_544(value.charAt(i + 1));
                if (code == null) continue;
                if (i > start)
                    result.method_10852(VersionBridge.literal(value.substring(start, i)).method_10862(style));
                // A colour code clears earlier formatting, as in legacy chat
                style = code == class_124.field_1070 ? class_2583.field_24360
                        : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0
                        ? class_2583.field_24360 : style).method_27706(code);
                // Skips the code character: "§lA§cB" styles B with c only, while "§lA§oB" gives B
                // both codes.
                start = ++i + 1;
            }
        }
        if (start < value.length())
            result.method_10852(VersionBridge.literal(value.substring(start)).method_10862(style));
        return result;
    }
}
