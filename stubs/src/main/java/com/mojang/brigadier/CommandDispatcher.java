// Stand-in for Brigadier's CommandDispatcher: registers literal trees, parses a line along them and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> roots = new LinkedHashMap<>();

    /**
     * A literal already registered is replaced here; real Brigadier merges the new tree into the
     * existing node.
     */
    public void register(LiteralArgumentBuilder<S> command) { roots.put(command.getLiteral(), command); }

    /** A word matches a literal child; otherwise an argument child takes the rest of the line. */
    public ParseResults<S> parse(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        String[] first = input.split(" ", 2);
        ArgumentBuilder<S, ?> node = roots.get(first[0]);
        String rest = first.length > 1 ? first[1] : "";
        while (node != null && !rest.isEmpty()) {
            String[] word = rest.split(" ", 2);
            ArgumentBuilder<S, ?> found = null;
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (found == null && child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word[0])) { found = child; rest = word.length > 1 ? word[1] : ""; }
            }
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                // The argument type gets the whole rest of the line, unlike Brigadier, where it
                // reads only what it consumes.
                if (found == null && child instanceof RequiredArgumentBuilder<?, ?> argument) { arguments.put(argument.getName(), argument.getType().parse(rest)); found = child; rest = ""; }
            }
            node = found;
        }
        return new ParseResults<>(new CommandContext<>(source, input, arguments, node == null ? null : node.getCommand()));
    }

    public int execute(ParseResults<S> parse) {
        CommandContext<S> context = parse.getContext();
        // Brigadier throws a CommandSyntaxException here, not IllegalArgumentException.
        if (context.getCommand() == null) throw new IllegalArgumentException("Unknown or incomplete command: " + context.getInput());
        return context.getCommand().run(context);
    }
}
