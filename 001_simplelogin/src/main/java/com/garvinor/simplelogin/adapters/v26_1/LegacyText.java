/*
 * Turns text with § formatting codes into a chat Component made of literal segments, each carrying
 * the style in force where it starts.
 */
package com.garvinor.simplelogin.adapters.v26_1;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class LegacyText {
    static Component parse(String value) {
        MutableComponent result=VersionBridge.literal(""); Style style=Style.EMPTY; int start=0;
        // The loop stops one short of the end, so a trailing lone §, like an unknown code, stays
        // as literal text.
        for(int i=0;i<value.length()-1;i++) {
            if(value.charAt(i)!='§') continue;
            ChatFormatting code=ChatFormatting.getByCode(value.charAt(i+1)); if(code==null) continue;
            if(i>start) result.append(VersionBridge.literal(value.substring(start,i)).setStyle(style));
            // A color code clears earlier formatting, other codes add to it
            style=code==ChatFormatting.RESET?Style.EMPTY:("0123456789abcdef".indexOf(Character.toLowerCase(value.charAt(i+1)))>=0?Style.EMPTY:style).applyFormat(code);
            // Skips the code character; "§cHi§lX" gives "Hi" in red, then "X" in red and bold.
            start=++i+1;
        }
        if(start<value.length()) result.append(VersionBridge.literal(value.substring(start)).setStyle(style));
        return result;
    }
}
