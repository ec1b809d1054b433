// Stand-in for Brigadier's ParseResults: the context a parse produced (its command is null when nothing matched).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

public class ParseResults<S> {
    private final CommandContext<S> context;

    public ParseResults(CommandContext<S> context) { this.context = context; }

    public CommandContext<S> getContext() { return context; }
}
