/*
 * Turns text with '§' formatting codes into a chat component, one styled literal per run. Example:
 * "§aHi§lX" gives "Hi" in the 'a' colour, then "X" in that colour plus bold.
 */
package com.garvinor.simplelogin.adapters.v1_19_2;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
	static Component parse(String value) {
		MutableComponent result = VersionBridge.literal("");
		Style style = Style.f_131099_;
		int start = 0;
		// The loop stops one short of the end, so a lone '§' as the last character stays in the
		// text.
		for (int i = 0; i < value.length() - 1; i++) {
			if (value.charAt(i) != '§') continue;
			ChatFormatting code = ChatFormatting.m_126645_(value.charAt(i + 1));
			// An unknown code is not a break: the '§' and its character stay in the current run.
			if (code == null) continue;
			if (i > start) result.m_7220_(VersionBridge.literal(value.substring(start, i)).m_6270_(style));
			// colour codes reset the previous formatting, like vanilla legacy text
			style = code == ChatFormatting.RESET ? Style.f_131099_
					: ("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i + 1))) >= 0 ? Style.f_131099_ : style)
					.m_131157_(code);
			// Skips the code character and starts the next run just after it.
			start = ++i + 1;
		}
		return start < value.length() ? result.m_7220_(VersionBridge.literal(value.substring(start)).m_6270_(style)) : result;
	}
}
