// Stand-in for Minecraft's Commands: the server's dispatcher and the builders commands are made with.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }

    /** SRG names of literal and argument. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) { return argument(name, type); }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Runs a typed command line, with or without its leading slash. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String raw = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(raw, source), raw);
    }

    public int performCommand(ParseResults<CommandSourceStack> parsed, String command) {
        // Like the game, an unknown or incomplete command is reported to the source instead of
        // run, but this stub sends a fixed English literal where Minecraft sends a translated
        // message.
        if (parsed.getContext().getCommand() == null) {
            parsed.getContext().getSource().sendFailure(Component.literal("Unknown or incomplete command: " + command));
            return 0;
        }
        return dispatcher.execute(parsed);
    }
}
