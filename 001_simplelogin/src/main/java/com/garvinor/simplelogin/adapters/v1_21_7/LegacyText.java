/*
 * Turns text with § formatting codes into a chat Component, adding one literal child per run of
 * text in the style in effect.
 */
package com.garvinor.simplelogin.adapters.v1_21_7;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
  static Component parse(String value) {
    MutableComponent result = net.minecraft.network.chat.Component.literal("");
    Style style = Style.EMPTY;
    int start = 0;
    // Stopping before the last character keeps i + 1 valid, so a trailing § stays in the text.
    for (int i = 0; i < value.length() - 1; i++) {
      if (value.charAt(i) != '§') {
        continue;
      }
      ChatFormatting code = ChatFormatting.getByCode(value.charAt(i + 1));
      // An unknown code is left in the text as is.
      if (code == null) {
        continue;
      }
      if (i > start) {
        result.append(net.minecraft.network.chat.Component.literal(value.substring(start, i)).setStyle(style));
      }
      // a color code clears earlier formatting, other codes add to it
      style = code == ChatFormatting.RESET ? Style.EMPTY
          : ((("0123456789abcdef").indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.EMPTY : style)
              .applyFormat(code));
      // Skips the code character. For "§aHi§lX", "Hi" is green and "X" is green and bold.
      start = ++i + 1;
    }
    if (start < value.length()) {
      result.append(net.minecraft.network.chat.Component.literal(value.substring(start)).setStyle(style));
    }
    return result;
  }
}
