// Stand-in for Minecraft's ServerCommandSource (CommandSourceStack) under its intermediary name: wraps the mojang-named one.
package net.minecraft;

import net.minecraft.commands.CommandSourceStack;

public final class class_2168 {
    private final CommandSourceStack source;

    public class_2168(CommandSourceStack source) {
        this.source = source;
    }

    /** The mojang-named source, for the stand-in server. */
    public CommandSourceStack source() {
        return source;
    }

    /** The entity running the command; null for the console. */
    public class_1297 method_9228() {
        return (class_1297) source.getEntity();
    }

    /** Sends feedback. */
    public void method_9226(class_2561 message, boolean broadcastToOps) {
        source.sendSuccess(() -> message, broadcastToOps);
    }

    /** Whether the source has the permission level. */
    public boolean method_9259(int level) {
        return source.hasPermission(level);
    }
}
