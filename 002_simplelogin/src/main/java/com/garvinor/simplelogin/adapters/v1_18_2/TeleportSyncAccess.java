/*
 * Declares one no-argument hook that implementing classes must supply.
 */
package com.garvinor.simplelogin.adapters.v1_18_2;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
