/*
 * Exposes one call that allows a position sync.
 */
package com.garvinor.simplelogin.adapters.v1_21;

public interface TeleportSyncAccess {
    void simplelogin$allowPositionSync();
}
