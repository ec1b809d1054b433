/*
 * Lets the core look up a player handle by unique id or by username.
 */
package com.garvinor.simplelogin;

import java.util.UUID;

public interface Platform {
    Player findPlayer(UUID uuid);

    Player findPlayer(String username);

}
