/*
 * Declares one no-argument hook, simplelogin$allowPositionSync, for implementers.
 */
package com.garvinor.simplelogin.adapters.v26_1;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
