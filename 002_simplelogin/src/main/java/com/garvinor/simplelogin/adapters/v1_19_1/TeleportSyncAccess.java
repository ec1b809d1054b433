/*
 * Declares one no-argument method, simplelogin$allowPositionSync, for implementing classes to
 * supply.
 */
package com.garvinor.simplelogin.adapters.v1_19_1;

public interface TeleportSyncAccess {
    void simplelogin$allowPositionSync();
}
