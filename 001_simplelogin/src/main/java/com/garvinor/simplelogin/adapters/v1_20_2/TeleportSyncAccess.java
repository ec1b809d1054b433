/*
 * Declares one method, simplelogin$allowPositionSync, for types cast to this interface.
 */
package com.garvinor.simplelogin.adapters.v1_20_2;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
