/*
 * Builds one component from a string, adding a styled literal for each run of text between
 * recognised codes.
 */
package com.garvinor.simplelogin.adapters.v1_19_3;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.MutableComponent;

// Converts legacy section-sign formatting codes into components; a color code starts from an empty style.
final class LegacyText { static net.minecraft.network.chat.Component parse(String input) { MutableComponent output = VersionBridge.literal(""); net.minecraft.network.chat.Style style = net.minecraft.network.chat.Style.f_131099_; int start = 0;
    for (int i = 0; i < input.length() - 1; i++) if (input.charAt(i) == '§') { ChatFormatting code = ChatFormatting.m_126645_(input.charAt(i + 1));
        // An unrecognised code character stays as text, a trailing section sign is never read as a
        // code, and format codes stack: "§cA§lB" yields A styled c and B styled c plus l.
        if (code != null) { if (i > start) output.m_7220_(VersionBridge.literal(input.substring(start, i)).m_6270_(style)); style = code == ChatFormatting.RESET ? net.minecraft.network.chat.Style.f_131099_ : ("0123456789abcdef".indexOf(Character.toLowerCase(input.charAt(i + 1))) >= 0 ? net.minecraft.network.chat.Style.f_131099_ : style).m_131157_(code); start = ++i + 1; } }
    if (start < input.length()) output.m_7220_(VersionBridge.literal(input.substring(start)).m_6270_(style)); return output; }}
