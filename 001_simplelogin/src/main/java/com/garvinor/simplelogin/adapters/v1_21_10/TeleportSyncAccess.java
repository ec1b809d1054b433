/*
 * Declares one no-argument hook that an implementing object exposes to permit a position sync.
 */
package com.garvinor.simplelogin.adapters.v1_21_10;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
