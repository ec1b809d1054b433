/*
 * Declares a single hook, simplelogin$allowPositionSync, taking no arguments.
 */
package com.garvinor.simplelogin.adapters.v1_19;

public interface TeleportSyncAccess {
    void simplelogin$allowPositionSync();
}
