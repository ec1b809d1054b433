/*
 * Declares one no-argument method with a mod-prefixed name.
 */
package com.garvinor.simplelogin.adapters.v1_21_5;

public interface TeleportSyncAccess{void simplelogin$allowPositionSync();}
