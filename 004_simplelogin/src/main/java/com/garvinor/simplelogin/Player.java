/*
 * A command sender that is also a connected player, with identity, IP address, online status,
 * kicking and a restriction toggle.
 */
package com.garvinor.simplelogin;

import java.util.UUID;

public interface Player extends Sender {

    UUID getUniqueId();

    String getName();

    String ip();

    boolean isOnline();

    void kickPlayer(String message);

    void restrict(boolean restricted, boolean effect);
}
