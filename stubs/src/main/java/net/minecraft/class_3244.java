// Stand-in for Minecraft's ServerPlayNetworkHandler (ServerGamePacketListenerImpl) under its intermediary name.
package net.minecraft;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class class_3244 extends ServerGamePacketListenerImpl {
    /** The player, replaced on respawn. */
    public class_3222 field_14140;
    /** The connection. */
    public final class_2535 field_14127;

    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player) {
        super(server, connection, player);
        field_14127 = connection;
        field_14140 = player;
        player.field_13987 = this;
    }

    /** Kicks the player. */
    public void method_14367(class_2561 reason) {
        disconnect(reason);
    }
}
