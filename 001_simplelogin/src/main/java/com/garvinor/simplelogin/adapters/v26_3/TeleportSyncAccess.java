/*
 * Declares a single no-argument hook that implementing classes must provide.
 */
package com.garvinor.simplelogin.adapters.v26_3;

public interface TeleportSyncAccess {
    void simplelogin$allowPositionSync();
}
