package com.garvinor.simplelogin.adapters.v26_3;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

// Converts section-sign formatting codes into styled components; a color code resets earlier formatting.
final class LegacyText { static Component parse(String s){var out=VersionBridge.literal(""); var style=Style.EMPTY; int start=0; for(int i=0;i<s.length()-1;i++)if(s.charAt(i)=='§'){var f=ChatFormatting.getByCode(s.charAt(i+1));if(f!=null){if(i>start)out.append(VersionBridge.literal(s.substring(start,i)).setStyle(style));style=f==ChatFormatting.RESET?Style.EMPTY:(("0123456789abcdef".indexOf(Character.toLowerCase(s.charAt(i+1)))>=0)?Style.EMPTY:style).applyFormat(f);i++;start=i+1;}} if(start<s.length())out.append(VersionBridge.literal(s.substring(start)).setStyle(style)); return out; } }
