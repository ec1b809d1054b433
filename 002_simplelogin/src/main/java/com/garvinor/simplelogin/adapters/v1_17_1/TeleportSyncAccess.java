/*
 * Declares one hook through which a position sync can be allowed.
 */
package com.garvinor.simplelogin.adapters.v1_17_1;

public interface TeleportSyncAccess {
  void simplelogin$allowPositionSync();
}
