// Stand-in for Minecraft's Connection under its intermediary name: the mojang-named Connection stand-in.
package net.minecraft;

import java.net.SocketAddress;

import net.minecraft.network.Connection;

public class class_2535 extends Connection {
    public class_2535(SocketAddress address) {
        super(address);
    }

    /** The remote address. */
    public SocketAddress method_10755() {
        return getRemoteAddress();
    }

    /** Whether it is still open. */
    public boolean method_10758() {
        return isConnected();
    }
}
