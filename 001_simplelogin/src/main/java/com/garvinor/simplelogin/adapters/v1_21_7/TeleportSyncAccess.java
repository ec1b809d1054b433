/*
 * Declares one no-argument hook that implementing classes must provide.
 */
package com.garvinor.simplelogin.adapters.v1_21_7;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
