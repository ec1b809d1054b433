package com.garvinor.simplelogin;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Hashes and checks passwords with BCrypt; each hash carries its own salt and cost.
 */
public final class PasswordHasher {

    private PasswordHasher() {
    }

    public static String hash(String password) {
        return BCrypt.hashpw(password, BCrypt.gensalt());
    }

    /**
     * A stored value that is not a BCrypt hash never matches.
     */
    public static boolean verify(String password, String hash) {
        try {
            return BCrypt.checkpw(password, hash);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
