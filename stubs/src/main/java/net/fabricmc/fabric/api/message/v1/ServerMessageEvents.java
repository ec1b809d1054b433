// Stand-in for the Fabric API's ServerMessageEvents: a chat message is broadcast only if every listener allows it.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2556;
import net.minecraft.class_3222;
import net.minecraft.class_7471;

public final class ServerMessageEvents {
    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = new Event<>(l -> (m, s, p) -> {
        for (AllowChatMessage c : l) if (!c.allowChatMessage(m, s, p)) return false;
        return true;
    });

    private ServerMessageEvents() {
    }

    public interface AllowChatMessage {
        boolean allowChatMessage(class_7471 message, class_3222 sender, class_2556.class_7602 params);
    }
}
