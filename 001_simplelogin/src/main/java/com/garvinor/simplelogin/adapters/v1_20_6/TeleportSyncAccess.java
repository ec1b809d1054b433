/*
 * Declares a single no-argument method, simplelogin$allowPositionSync, for other types to
 * implement.
 */
package com.garvinor.simplelogin.adapters.v1_20_6;

public interface TeleportSyncAccess{void simplelogin$allowPositionSync();}
