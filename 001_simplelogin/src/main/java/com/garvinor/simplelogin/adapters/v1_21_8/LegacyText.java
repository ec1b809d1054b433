/*
 * Converts strings with § formatting codes into a chat component, appending one styled literal for
 * each run of text between codes.
 */
package com.garvinor.simplelogin.adapters.v1_21_8;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * For "§lA§cB§oC" this gives bold A, red B (the colour drops the bold) and red italic C; an
 * unknown code or a trailing lone § stays as text.
 */
final class LegacyText {
   // colour codes start a fresh style, format codes stack on the current one
   static Component parse(String value){MutableComponent result=VersionBridge.literal("");Style style=Style.EMPTY;int start=0;for(int i=0;i<value.length()-1;i++){if(value.charAt(i)=='§'){ChatFormatting code=ChatFormatting.getByCode(value.charAt(i+1));if(code!=null){if(i>start)result.append(VersionBridge.literal(value.substring(start,i)).setStyle(style));style=code==ChatFormatting.RESET?Style.EMPTY:("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i+1)))>=0?Style.EMPTY:style).applyFormat(code);start=++i+1;}}}if(start<value.length())result.append(VersionBridge.literal(value.substring(start)).setStyle(style));return result;}
}
