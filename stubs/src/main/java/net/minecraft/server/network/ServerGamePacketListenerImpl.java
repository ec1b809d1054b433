// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's in-game connection; a kick is printed and ends the player's stay.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;
    /** The connection under its SRG name (a field of this class up to game 1.20.1). */
    public final Connection f_9742_;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        super(server, connection);
        this.player = player;
        this.f_9742_ = connection;
        player.connection = this;
        player.f_8906_ = this;
    }

    @Override public void disconnect(Component reason) {
        if (isAcceptingMessages()) server.out().println("[kick " + player.getName().getString() + "] " + reason.getString());
        super.disconnect(reason);
    }

    /** disconnect under its SRG name up to game 1.20.1. */
    public void m_9942_(Component reason) { disconnect(reason); }

    @Override public void onDisconnect(Component reason) { server.getPlayerList().remove(player); }
}
