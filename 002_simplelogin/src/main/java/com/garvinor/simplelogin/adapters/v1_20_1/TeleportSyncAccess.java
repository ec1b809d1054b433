package com.garvinor.simplelogin.adapters.v1_20_1;

/**
 * Implemented on the game packet listener; RespawnSyncMixin calls it so the respawn position sync
 * gets through.
 */
public interface TeleportSyncAccess {
    void simplelogin$allowPositionSync();
}
