/*
 * Moves a legacy YAML file of plain-text passwords into the database as BCrypt hashes. Each
 * top-level key is read as a UUID and its value is hashed and stored. Bad entries are logged and
 * skipped, so one failure does not stop the rest.
 */
package com.garvinor.simplelogin;

import java.io.File;
import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class YAMLToSQLiteMigrator {
    private final SimpleLogin plugin;

    public YAMLToSQLiteMigrator(SimpleLogin plugin) {
        this.plugin = plugin;
    }

    public void migrate(File oldFile) {
        if (!oldFile.exists()) {
            plugin.getLogger().info("No old passwords.yml found. Skipping migration.");
            return;
        }

        FileConfiguration yaml = YamlConfiguration.loadConfiguration(oldFile);

        // Only top-level keys are read, each expected to map straight to a password string.
        for (String key : yaml.getKeys(false)) {
            String plainPassword = yaml.getString(key);
            // Null or empty values write no row.
            if (plainPassword == null || plainPassword.isEmpty()) continue;

            try {
                // A malformed key throws IllegalArgumentException here, which ends in the
                // invalid-UUID warning below.
                UUID uuid = UUID.fromString(key);

                // Hash password (BCrypt)
                String bcryptHash = PasswordHasher.hash(plainPassword);

                // Save into SQLite
                plugin.getDatabase().setPassword(uuid, bcryptHash);

                plugin.getLogger().info("Migrated user " + uuid + " to BCrypt");

            } catch (SQLException e) {
                // A database failure is logged for that user alone and the loop continues.
                plugin.getLogger().warning("Failed to migrate user " + key);
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // Key is not a valid UUID
                plugin.getLogger().warning("Invalid UUID in passwords.yml: " + key);
            }
        }

        plugin.getLogger().info("Migration complete!");
    }
}
