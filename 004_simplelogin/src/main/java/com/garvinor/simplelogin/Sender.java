package com.garvinor.simplelogin;

/**
 * Minimal command sender contract.
 */
public interface Sender {
    void sendMessage(String message);

    boolean isOp();

    /**
     * Player extends this, so command checks work for players and other senders alike.
     */
    boolean hasPermission(String permission);
}
