/*
 * Declares a single no-argument hook, simplelogin$allowPositionSync, which code reaches by casting
 * an object to this type.
 */
package com.garvinor.simplelogin.adapters.v1_20;

public interface TeleportSyncAccess {
    void simplelogin$allowPositionSync();
}
