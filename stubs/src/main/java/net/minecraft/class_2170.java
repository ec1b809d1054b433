// Stand-in for Minecraft's CommandManager (Commands) under its intermediary name: the dispatcher and the builders.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.network.chat.Component;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** A literal. */
    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** An argument. */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The dispatcher. */
    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    /** Runs a parsed command; an unknown one is answered with a failure. */
    public int method_9249(ParseResults<class_2168> parsed, String command) {
        if (parsed.getContext().getCommand() == null) {
            parsed.getContext().getSource().source().sendFailure(Component.literal("Unknown or incomplete command: " + command));
            return 0;
        }
        return dispatcher.execute(parsed);
    }

    /** Where commands are registered: a dedicated server here. */
    public enum class_5364 {
        field_25421
    }
}
