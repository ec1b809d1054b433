/*
 * Declares one no-argument void method, simplelogin$allowPositionSync, for a type to implement.
 */
package com.garvinor.simplelogin.adapters.v1_21_4;

public interface TeleportSyncAccess {
    void simplelogin$allowPositionSync();
}
