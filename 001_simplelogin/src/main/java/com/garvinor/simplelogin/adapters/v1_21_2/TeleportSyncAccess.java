package com.garvinor.simplelogin.adapters.v1_21_2;

/** Allows the next position sync for a player connection. */
public interface TeleportSyncAccess {
    /**
     * The simplelogin$ prefix keeps this name apart from the implementing class's own methods.
     */
    void simplelogin$allowPositionSync();
}
