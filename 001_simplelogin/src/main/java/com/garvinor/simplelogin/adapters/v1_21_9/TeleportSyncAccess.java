/*
 * Declares one no-argument hook, simplelogin$allowPositionSync, for implementing types.
 */
package com.garvinor.simplelogin.adapters.v1_21_9;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
