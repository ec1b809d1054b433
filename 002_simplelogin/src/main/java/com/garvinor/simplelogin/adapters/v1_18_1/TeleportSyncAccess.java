/*
 * Declares one no-argument method, simplelogin$allowPositionSync, for other classes to implement.
 */
package com.garvinor.simplelogin.adapters.v1_18_1;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
