// Stand-in for Minecraft's Connection: a client's remote address, open until disconnected.
package net.minecraft.network;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

public class Connection {
    private final SocketAddress address;
    private volatile boolean connected = true;
    private ServerCommonPacketListenerImpl listener;

    public Connection(SocketAddress address) { this.address = address; }

    public SocketAddress getRemoteAddress() { return address; }

    public boolean isConnected() { return connected; }

    /** SRG names of getRemoteAddress and isConnected. */
    public SocketAddress m_129523_() { return getRemoteAddress(); }

    public boolean m_129536_() { return isConnected(); }

    public void setListener(ServerCommonPacketListenerImpl listener) { this.listener = listener; }

    /** Closes once; the packet listener then hears of it. */
    public void disconnect(Component reason) {
        if (!connected) return;
        connected = false;
        if (listener != null) listener.onDisconnect(reason);
    }
}
