/*
 * Exercises SimpleLogin, Configuration, DatabaseManager and SessionManager against a per-test
 * temporary directory. TestPlayer records messages, kicks and restriction, and TestPlatform finds
 * players in a map. Every SimpleLogin built by core() keeps its files in that directory and is
 * closed by try-with-resources. Time advances only through calls to tick(), which the tests count
 * directly.
 */
package com.garvinor.simplelogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, through the core with a small test Player and Platform. */
class CoreTest {
    @TempDir Path dir;

    /**
     * isOnline turns false once kickPlayer stores a message. A test can set kicked back to null to
     * bring the player online again.
     */
    static final class TestPlayer implements Player {
        final UUID id = UUID.randomUUID();
        final List<String> messages = new ArrayList<>();
        String kicked;
        boolean restricted;
        public UUID getUniqueId() { return id; }
        public String getName() { return "Steve"; }
        public String ip() { return "127.0.0.1"; }
        public boolean isOnline() { return kicked == null; }
        public void kickPlayer(String message) { kicked = message; }
        /**
         * Only the restricted flag is recorded. The effect argument is ignored.
         */
        public void restrict(boolean restricted, boolean effect) { this.restricted = restricted; }
        public void sendMessage(String message) { messages.add(message); }
        public boolean isOp() { return false; }
        public boolean hasPermission(String permission) { return false; }
    }

    static final class TestPlatform implements Platform {
        final Map<UUID, Player> players = new HashMap<>();
        public Player findPlayer(UUID uuid) { return players.get(uuid); }
        /**
         * Returns the first match. Every TestPlayer is named Steve, so with several players the
         * pick follows HashMap order.
         */
        public Player findPlayer(String name) { return players.values().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null); }
    }

    private SimpleLogin core(TestPlayer... players) throws Exception {
        TestPlatform platform = new TestPlatform();
        for (TestPlayer p : players) platform.players.put(p.id, p);
        // A fresh platform each call. Only players passed here can be found by UUID or name.
        return new SimpleLogin(dir, platform);
    }

    @Test
    void configurationCreatesTheUserFileAndFallsBackToBundledDefaults() throws Exception {
        Path file = dir.resolve("config.yml");
        // The first construction writes config.yml because it is absent. Afterwards, keys missing
        // from the user file fall back to bundled defaults, for example min-password-length 8.
        Configuration created = new Configuration(file);
        assertTrue(Files.exists(file));
        assertEquals(300, created.getInt("kick-timeout-seconds", -1));

        // A partial file with one top-level key and one nested message key. message.register must
        // still come from the defaults.
        Files.writeString(file, "kick-timeout-seconds: 12\nmessage:\n  login: custom\n");
        Configuration config = new Configuration(file);
        assertEquals(12, config.getInt("kick-timeout-seconds", -1));
        assertEquals("custom", config.getString("message.login"));
        assertTrue(config.getString("message.register").contains("/register"));
        assertEquals(8, config.getInt("min-password-length", -1));
    }

    @Test
    void aUsersTableWithoutSecretGetsTheColumnAndABackup() throws Exception {
        Path db = dir.resolve("passwords.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            // An old schema without a secret column. Opening it through DatabaseManager must add
            // the column and keep this row.
            s.executeUpdate("CREATE TABLE users (uuid TEXT PRIMARY KEY, password TEXT NOT NULL)");
            s.executeUpdate("INSERT INTO users VALUES ('" + new UUID(0, 1) + "', 'hash')");
        }
        try (DatabaseManager manager = new DatabaseManager(db)) {
            assertEquals("hash", manager.getPasswordHash(new UUID(0, 1)));
            manager.setSecret(new UUID(0, 1), "SECRET");
            assertEquals("SECRET", manager.getSecret(new UUID(0, 1)));
        }
        try (var files = Files.list(dir)) {
            // Only the name prefix is checked. Whatever follows before-secret- is not inspected.
            Path backup = files.filter(p -> p.getFileName().toString().startsWith("passwords.db.before-secret-")).findFirst().orElseThrow();
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + backup); Statement s = c.createStatement();
                 ResultSet r = s.executeQuery("SELECT password FROM users")) {
                assertTrue(r.next());
                // The backup still holds the original row and its hash.
                assertEquals("hash", r.getString(1));
            }
        }
    }

    @Test
    void aSessionFromAnotherIpIsDropped() {
        SessionManager sessions = new SessionManager(7);
        UUID id = UUID.randomUUID();
        sessions.createSession(id, "10.0.0.1");
        // A check from another IP fails and also drops the session, so the next line fails even
        // from the original IP.
        assertFalse(sessions.hasValidSession(id, "10.0.0.2"));
        assertFalse(sessions.hasValidSession(id, "10.0.0.1"));
    }

    @Test
    void tickRepromptsAtTheIntervalAndKicksAtTheTimeout() throws Exception {
        TestPlayer player = new TestPlayer();
        try (SimpleLogin core = core(player)) {
            core.join(player);
            assertTrue(player.restricted);
            assertEquals(List.of(core.getConfig().getString("message.register")), player.messages);
            // The join already sent one prompt. 59 more ticks send nothing, and the 60th tick
            // sends the second prompt.
            for (int i = 0; i < 59; i++) core.tick();
            assertEquals(1, player.messages.size());
            core.tick();
            assertEquals(2, player.messages.size());
            // This brings the total to 6000 ticks. By then the kick text must be message.timeout
            // with %seconds% replaced by 300.
            for (int i = 60; i < 6000; i++) core.tick();
            assertEquals(core.getConfig().getString("message.timeout").replace("%seconds%", "300"), player.kicked);
        }
    }

    @Test
    void theThirdWrongPasswordKicksAndLaterCommandsAreDropped() throws Exception {
        TestPlayer player = new TestPlayer();
        try (SimpleLogin core = core(player)) {
            core.join(player);
            // Registering logs the player in. Quitting and joining again starts a fresh login with
            // zero failures.
            core.execute(player, "register", new String[]{"secret12", "secret12"});
            core.quit(player.id);
            core.join(player);
            core.execute(player, "login", new String[]{"wrong1"});
            core.execute(player, "login", new String[]{"wrong2"});
            assertEquals(null, player.kicked);
            // The third wrong password kicks with message.too_many_attempts.
            core.execute(player, "login", new String[]{"wrong3"});
            assertEquals(core.getConfig().getString("message.too_many_attempts"), player.kicked);
            // Clearing kicked makes the TestPlayer online again. Even so, the correct password
            // then yields no message and no login.
            player.kicked = null;
            int before = player.messages.size();
            core.execute(player, "login", new String[]{"secret12"});
            assertEquals(before, player.messages.size());
            assertFalse(core.authenticated(player.id));
        }
    }

    @Test
    void wrongTwoFactorCodesCountAsFailedAttemptsAndTheThirdKicks() throws Exception {
        TestPlayer player = new TestPlayer();
        try (SimpleLogin core = core(player)) {
            core.join(player);
            core.execute(player, "register", new String[]{"secret12", "secret12"});
            String secret = new GoogleAuthenticator().createCredentials().getKey();
            // The secret is written straight to the database, so the next login needs a second
            // argument with a code.
            core.getDatabase().setSecret(player.id, secret);
            core.quit(player.id);
            core.join(player);
            // Adding 500000 modulo 1000000 always gives a different number from the current code.
            // For example, 123456 becomes 623456.
            String wrong = String.valueOf((new GoogleAuthenticator().getTotpPassword(secret) + 500000) % 1000000);
            core.execute(player, "login", new String[]{"secret12", wrong});
            core.execute(player, "login", new String[]{"secret12", wrong});
            assertEquals(null, player.kicked);
            // A right password with a wrong code counts as a failed attempt, so three of them
            // kick.
            core.execute(player, "login", new String[]{"secret12", wrong});
            assertEquals(core.getConfig().getString("message.too_many_attempts"), player.kicked);
            assertFalse(core.authenticated(player.id));
        }
    }

    @Test
    void aFailedDatabaseReloadLeavesNobodyAuthenticated() throws Exception {
        TestPlayer player = new TestPlayer();
        try (SimpleLogin core = core(player)) {
            core.join(player);
            core.execute(player, "register", new String[]{"secret12", "secret12"});
            assertTrue(core.authenticated(player.id));
            // Moving the file away and putting a directory at its path makes the reload fail with
            // IllegalStateException.
            Files.move(dir.resolve("passwords.db"), dir.resolve("moved.db"));
            Files.createDirectory(dir.resolve("passwords.db"));
            assertThrows(IllegalStateException.class, core::reloadDatabase);
            // After the failed reload, the earlier login no longer counts.
            assertFalse(core.authenticated(player.id));
        }
    }
}
