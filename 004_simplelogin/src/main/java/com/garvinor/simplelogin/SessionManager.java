package com.garvinor.simplelogin;

import java.util.HashMap;
import java.util.UUID;

/**
 * Remembers the IP each player last authenticated from, so a rejoin from that IP within the
 * session length can skip 2FA.
 */
public class SessionManager {

    /**
     * Stores the IP and session start time for each player UUID
     */
    private static class IPSession {
        private final String ip;
        private final long startTime;
        private final long durationMillis;

        public IPSession(String ip, long durationMillis) {
            this.ip = ip;
            this.startTime = System.currentTimeMillis();
            this.durationMillis = durationMillis;
        }

        // Checks whether the session has expired based on the configured duration.
        public boolean isExpired() {
            // Uses wall-clock time. A session exactly durationMillis old is still valid.
            return System.currentTimeMillis() - startTime > durationMillis;
        }

        public String getIp() {
            return ip;
        }
    }

    private final HashMap<UUID, IPSession> sessions = new HashMap<>();
    private final long sessionLengthMillis;

    /**
     * Example: 7 days is 604,800,000 ms. The long cast keeps large day counts from overflowing an
     * int.
     */
    public SessionManager(int sessionLengthDays) {
        // Convert days into milliseconds once and reuse for all sessions.
        this.sessionLengthMillis = (long) sessionLengthDays * 24 * 60 * 60 * 1000;
    }

    /**
     * Creates or refreshes a session for a player after successful authentication and restarts the expiration timer.
     */
    public void createSession(UUID uuid, String ip) {
        // Replaces any earlier session for this player and restarts its clock.
        sessions.put(uuid, new IPSession(ip, sessionLengthMillis));
    }

    /**
     * Validates whether a player may skip 2FA.
     * A session is valid only if:
     * <ul>
     *   <li>it exists,</li>
     *   <li>it has not expired,</li>
     *   <li>the IP address matches.</li>
     * </ul>
     *
     * Invalid sessions are automatically removed.
     */
    public boolean hasValidSession(UUID uuid, String ip) {
        IPSession session = sessions.get(uuid);
        if (session == null || session.isExpired()) {
            sessions.remove(uuid);
            return false;
        }
        // A null or different ip never matches, and the stored session is dropped.
        if (!session.getIp().equals(ip)) {
            sessions.remove(uuid); // Remove session if IP changed (security measure)
            return false;
        }
        return true;
    }

    /**
     * Removes a player's session.
     */
    public void removeSession(UUID uuid) {
        sessions.remove(uuid);
    }

}
