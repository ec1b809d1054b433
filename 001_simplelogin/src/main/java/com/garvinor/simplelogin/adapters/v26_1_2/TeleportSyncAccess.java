/*
 * Declares a single no-argument hook method under a mod-prefixed name.
 */
package com.garvinor.simplelogin.adapters.v26_1_2;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
