/*
 * Declares one hook method through which callers permit position synchronisation.
 */
package com.garvinor.simplelogin.adapters.v26_1_1;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
