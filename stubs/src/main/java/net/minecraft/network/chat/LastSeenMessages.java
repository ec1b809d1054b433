// Stand-in for Minecraft's LastSeenMessages: only the type, which the chat-command mixins take as an argument.
package net.minecraft.network.chat;

public final class LastSeenMessages {
}
