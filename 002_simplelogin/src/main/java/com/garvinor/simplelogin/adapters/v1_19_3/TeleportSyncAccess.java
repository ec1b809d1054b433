/*
 * An interface with one no-argument method, simplelogin$allowPositionSync.
 */
package com.garvinor.simplelogin.adapters.v1_19_3;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
