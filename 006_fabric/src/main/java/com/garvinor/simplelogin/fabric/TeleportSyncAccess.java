/*
 * Interface with one no-argument hook, simplelogin$allowPositionSync, for implementing types.
 */
package com.garvinor.simplelogin.fabric;

public interface TeleportSyncAccess {
    void simplelogin$allowPositionSync();
}
