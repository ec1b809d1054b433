// Stand-in for Minecraft's ServerCommonPacketListenerImpl: holds the connection (read by the accessor mixins).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
        connection.setListener(this);
    }

    public void disconnect(Component reason) { connection.disconnect(reason); }

    /** disconnect under its SRG name from game 1.20.2. */
    public void m_294716_(Component reason) { disconnect(reason); }

    public boolean isAcceptingMessages() { return connection.isConnected(); }

    /** Called by the connection once it has closed. */
    public void onDisconnect(Component reason) {}
}
