/*
 * Turns text with § codes into a chat Component, styling each run of text by the codes before it.
 * A colour code or §r starts a fresh style while other codes add to it, so "§cA§lB" gives red "A"
 * and red bold "B".
 */
package com.garvinor.simplelogin.adapters.v1_21_11;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
 static Component parse(String value) {
  MutableComponent result = VersionBridge.literal("");
  Style style = Style.EMPTY;
  int start = 0;
  // The bound leaves a final § with no code as plain text; unknown codes stay in the text.
  for (int i = 0; i < value.length() - 1; i++) {
   if (value.charAt(i) == '§') {
    ChatFormatting code = ChatFormatting.getByCode(value.charAt(i + 1));
    if (code != null) {
     if (i > start) result.append(VersionBridge.literal(value.substring(start, i)).setStyle(style));
     style = code == ChatFormatting.RESET ? Style.EMPTY : ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.EMPTY : style).applyFormat(code);
     start = i + 2;
     i++;
    }
   }
  }
  if (start < value.length()) result.append(VersionBridge.literal(value.substring(start)).setStyle(style));
  return result;
 }
}
