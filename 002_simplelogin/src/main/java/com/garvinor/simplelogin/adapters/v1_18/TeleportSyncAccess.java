package com.garvinor.simplelogin.adapters.v1_18;

/** Hook for allowing a position sync. */
public interface TeleportSyncAccess {
    /**
     * The simplelogin$ prefix keeps the name apart from members of the class that implements it.
     */
    void simplelogin$allowPositionSync();
}
