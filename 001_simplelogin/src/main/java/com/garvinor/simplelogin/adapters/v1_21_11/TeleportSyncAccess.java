package com.garvinor.simplelogin.adapters.v1_21_11;

/** Accessor that allows a position sync to go through. */
public interface TeleportSyncAccess {
 /**
  * The mod-id prefix keeps this method from colliding with game methods on implementing classes.
  */
 void simplelogin$allowPositionSync();
}
