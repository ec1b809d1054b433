package com.garvinor.simplelogin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import org.yaml.snakeyaml.Yaml;

/**
 * One-time import of plaintext passwords from passwords.yml. Each password is hashed before it is
 * stored.
 */
public class YAMLToSQLiteMigrator {
    private final SimpleLoginMod mod;

    public YAMLToSQLiteMigrator(SimpleLoginMod mod) {
        this.mod = mod;
    }

    public void migrate(File oldFile) {
        if (!oldFile.exists()) {
            SimpleLoginMod.LOGGER.info("No old passwords.yml found. Skipping migration.");
            return;
        }

        Yaml yaml = new Yaml();
        try (InputStream input = new FileInputStream(oldFile)) {
            Map<String, String> data = yaml.load(input);
            // An empty YAML document loads as null. In that case nothing is migrated and no
            // completion message is logged.
            if (data == null) return;

            for (Map.Entry<String, String> entry : data.entrySet()) {
                String key = entry.getKey();
                String plainPassword = entry.getValue();
                
                // Entries with a missing or empty password are skipped, not stored as accounts.
                if (plainPassword == null || plainPassword.isEmpty()) continue;

                // A bad UUID or a failed write skips only that entry, and the rest are still
                // migrated.
                try {
                    UUID uuid = UUID.fromString(key);
                    String bcryptHash = PasswordHasher.hash(plainPassword);
                    mod.getDatabase().setPassword(uuid, bcryptHash);
                    SimpleLoginMod.LOGGER.info("Migrated user " + uuid);
                } catch (SQLException e) {
                    SimpleLoginMod.LOGGER.warn("Failed to migrate user " + key);
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    SimpleLoginMod.LOGGER.warn("Invalid UUID in passwords.yml: " + key);
                }
            }

            SimpleLoginMod.LOGGER.info("Migration complete!");
        } catch (Exception e) {
            SimpleLoginMod.LOGGER.error("Failed to read passwords.yml", e);
        }
    }
}
