/*
 * Declares a single no-argument method, simplelogin$allowPositionSync, and holds no state.
 */
package com.garvinor.simplelogin.adapters.v1_20_3;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
