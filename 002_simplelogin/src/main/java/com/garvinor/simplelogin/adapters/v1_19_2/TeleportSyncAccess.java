package com.garvinor.simplelogin.adapters.v1_19_2;

/**
 * Exposes one hook, simplelogin$allowPositionSync, to callers of any implementer.
 */
public interface TeleportSyncAccess {
	void simplelogin$allowPositionSync();
}
