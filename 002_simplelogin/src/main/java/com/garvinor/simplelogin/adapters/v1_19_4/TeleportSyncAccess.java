/*
 * Declares a single no-argument hook, simplelogin$allowPositionSync, for objects cast to this
 * type.
 */
package com.garvinor.simplelogin.adapters.v1_19_4;

public interface TeleportSyncAccess {
    void simplelogin$allowPositionSync();
}
