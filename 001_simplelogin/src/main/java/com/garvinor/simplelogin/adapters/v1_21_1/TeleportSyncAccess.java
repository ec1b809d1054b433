/*
 * Declares a single no-argument hook that implementing classes must provide.
 */
package com.garvinor.simplelogin.adapters.v1_21_1;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
