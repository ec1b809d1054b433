/*
 * Turns text with § formatting codes into a chat component, one styled literal for each run
 * between codes.
 */
package com.garvinor.simplelogin.adapters.v1_20_6;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
	static Component parse(String value){MutableComponent result=VersionBridge.literal("");Style style=Style.EMPTY;int start=0;
		// Stopping one character before the end leaves a final lone § as text, and a § followed by
		// an unknown code character is also kept as text.
		for(int i=0;i<value.length()-1;i++){if(value.charAt(i)!='\u00a7')continue;ChatFormatting code=ChatFormatting.getByCode(value.charAt(i+1));if(code==null)continue;
			// a colour code clears earlier formatting, other codes stack on the current style
			if(i>start)result.append(VersionBridge.literal(value.substring(start,i)).setStyle(style));style=code==ChatFormatting.RESET?Style.EMPTY:("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i+1)))>=0?Style.EMPTY:style).applyFormat(code);i++;start=i+1;}
		if(start<value.length())result.append(VersionBridge.literal(value.substring(start)).setStyle(style));return result;}
}
