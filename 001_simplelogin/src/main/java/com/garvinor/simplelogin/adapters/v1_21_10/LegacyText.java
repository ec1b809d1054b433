/*
 * Turns text carrying section-sign formatting codes into a chat component, appending each plain
 * run as a literal with the style in force there.
 */
package com.garvinor.simplelogin.adapters.v1_21_10;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
  static Component parse(String value) {
    MutableComponent result = VersionBridge.literal("");
    Style style = Style.EMPTY;
    int start = 0;
    // The loop stops one short of the end because a code needs a following character, so a
    // trailing section sign and unknown codes stay as text.
    for (int i = 0; i < value.length() - 1; i++) {
      if (value.charAt(i) != '§') continue;
      ChatFormatting code = ChatFormatting.getByCode(value.charAt(i + 1));
      if (code == null) continue;
      if (i > start) result.append(VersionBridge.literal(value.substring(start, i)).setStyle(style));
      // A colour code clears earlier formatting; other codes stack on the current style
      style = code == ChatFormatting.RESET ? Style.EMPTY
          : (("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0) ? Style.EMPTY : style).applyFormat(code);
      // Skips the sign and its code. For "§aHi §lyou", "Hi " is green and "you" is green and bold.
      start = i++ + 2;
    }
    if (start < value.length()) result.append(VersionBridge.literal(value.substring(start)).setStyle(style));
    return result;
  }
}
