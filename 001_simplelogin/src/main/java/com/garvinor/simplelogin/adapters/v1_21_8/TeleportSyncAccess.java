/*
 * Interface with one hook that takes no arguments and returns nothing.
 */
package com.garvinor.simplelogin.adapters.v1_21_8;

public interface TeleportSyncAccess { void simplelogin$allowPositionSync(); }
