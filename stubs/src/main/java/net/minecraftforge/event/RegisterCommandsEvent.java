// Stand-in for Forge's RegisterCommandsEvent: hands out the dispatcher commands are registered on.
package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterCommandsEvent extends Event {
    public static final EventBus<RegisterCommandsEvent> BUS = EventBus.create(RegisterCommandsEvent.class);
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    /**
     * Takes only the dispatcher, while Forge's event also carries the command selection and build
     * context.
     */
    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) { this.dispatcher = dispatcher; }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
}
