// Stand-in for Minecraft's ChatFormatting: the § codes, colours and formats.
package net.minecraft;

public enum ChatFormatting {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'),
    DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    OBFUSCATED('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    public static final char PREFIX_CODE = '\u00a7';

    private final char code;

    ChatFormatting(char code) { this.code = code; }

    public boolean isColor() { return ordinal() <= WHITE.ordinal(); }

    /** getByCode under its SRG name. */
    public static ChatFormatting m_126645_(char code) { return getByCode(code); }

    /** Case-insensitive; null for a character that is no code. */
    public static ChatFormatting getByCode(char code) {
        for (ChatFormatting format : values()) if (format.code == Character.toLowerCase(code)) return format;
        return null;
    }
}
