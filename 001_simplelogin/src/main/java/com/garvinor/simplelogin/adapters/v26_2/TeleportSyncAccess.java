/*
 * Declares one void, no-argument hook for implementing types.
 */
package com.garvinor.simplelogin.adapters.v26_2;

public interface TeleportSyncAccess {
    void simplelogin$allowPositionSync();
}
