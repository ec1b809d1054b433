/*
 * Declares one no-argument hook, simplelogin$allowPositionSync, for implementing types to provide.
 */
package com.garvinor.simplelogin.adapters.v1_21_3;

public interface TeleportSyncAccess {
    void simplelogin$allowPositionSync();
}
