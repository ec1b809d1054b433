/*
 * Stores each account as one row keyed by UUID text, holding the password hash and an optional 2FA
 * secret, in an SQLite file opened once by the constructor and shared by every method. The
 * constructor also upgrades an older users table that lacks the secret column, after backing the
 * file up.
 */
package com.garvinor.simplelogin;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/** Small SQLite persistence layer over a single shared connection. */
public final class DatabaseManager implements AutoCloseable {
    private final Connection connection;

    public DatabaseManager(Path file) throws SQLException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        // If any setup step fails, the connection is closed before the exception is rethrown.
        try {
            boolean exists = false, secret = false;
            try (Statement s = connection.createStatement();
                 ResultSet r = s.executeQuery("PRAGMA table_info(users)")) {
                while (r.next()) { exists = true; secret |= r.getString("name").equals("secret"); }
            }
            if (exists && !secret) {
                // The backup sits beside the database, e.g. users.db becomes
                // users.db.before-secret-<millis>.bak; single quotes in the path are doubled for
                // the SQL literal.
                Path backup = file.resolveSibling(file.getFileName() + ".before-secret-" + System.currentTimeMillis() + ".bak");
                try (Statement s = connection.createStatement()) {
                    s.execute("VACUUM INTO '" + backup.toAbsolutePath().toString().replace("'", "''") + "'");
                }
            }
            try (Statement s = connection.createStatement()) {
                s.executeUpdate("CREATE TABLE IF NOT EXISTS users (uuid TEXT PRIMARY KEY, password TEXT NOT NULL, secret TEXT)");
                if (exists && !secret) s.executeUpdate("ALTER TABLE users ADD COLUMN secret TEXT");
            }
        } catch (SQLException e) { connection.close(); throw e; }
    }

    public void setPassword(UUID uuid, String hash) throws SQLException {
        // Upsert: a new UUID gets a row with a null secret, while an existing one only has its
        // password replaced, so an enabled 2FA secret is kept.
        try (PreparedStatement s = connection.prepareStatement(
                "INSERT INTO users (uuid,password) VALUES (?,?) ON CONFLICT(uuid) DO UPDATE SET password=excluded.password")) {
            s.setString(1, uuid.toString()); s.setString(2, hash); s.executeUpdate();
        }
    }

    private String read(UUID uuid, String column) {
        // The column name is concatenated, not bound; the only callers pass the literals password
        // and secret. A missing row gives null.
        try (PreparedStatement s = connection.prepareStatement("SELECT " + column + " FROM users WHERE uuid=?")) {
            s.setString(1, uuid.toString());
            try (ResultSet r = s.executeQuery()) { return r.next() ? r.getString(1) : null; }
        } catch (SQLException e) { throw new IllegalStateException("Account storage unavailable", e); }
    }

    public String getPasswordHash(UUID uuid) { return read(uuid, "password"); }
    public String getSecret(UUID uuid) { return read(uuid, "secret"); }

    public void setSecret(UUID uuid, String secret) throws SQLException {
        try (PreparedStatement s = connection.prepareStatement("UPDATE users SET secret=? WHERE uuid=?")) {
            s.setString(1, secret); s.setString(2, uuid.toString());
            // Exactly one row must change; saving or clearing a secret for an unregistered UUID
            // throws.
            if (s.executeUpdate() != 1) throw new SQLException("Account missing while saving 2FA");
        }
    }

    public void removeSecret(UUID uuid) throws SQLException { setSecret(uuid, null); }

    public void deleteUser(UUID uuid) {
        try (PreparedStatement s = connection.prepareStatement("DELETE FROM users WHERE uuid=?")) {
            s.setString(1, uuid.toString());
            if (s.executeUpdate() != 1) throw new SQLException("Account missing while deleting");
        } catch (SQLException e) { throw new IllegalStateException("Account deletion failed", e); }
    }

    @Override public void close() throws SQLException { connection.close(); }
}
