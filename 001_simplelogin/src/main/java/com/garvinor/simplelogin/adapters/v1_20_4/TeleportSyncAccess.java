/*
 * Declares a single no-argument hook, simplelogin$allowPositionSync, for implementers.
 */
package com.garvinor.simplelogin.adapters.v1_20_4;

public interface TeleportSyncAccess{void simplelogin$allowPositionSync();}
