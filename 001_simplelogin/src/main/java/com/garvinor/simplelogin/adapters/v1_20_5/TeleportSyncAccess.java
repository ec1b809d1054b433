/*
 * Declares a single no-argument hook, simplelogin$allowPositionSync, for implementing types.
 */
package com.garvinor.simplelogin.adapters.v1_20_5;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
