/*
 * Declares a single no-argument hook, simplelogin$allowPositionSync, for other classes to
 * implement.
 */
package com.garvinor.simplelogin.adapters.v1_21_6;

public interface TeleportSyncAccess {
   void simplelogin$allowPositionSync();
}
