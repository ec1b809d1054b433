/*
 * Imports plain-text passwords from the old passwords.yml into the SQLite store. Each UUID key's
 * value is hashed with PasswordHasher and written through the mod's database. onServerStarting
 * calls it after the database has opened. A bad entry is logged on its own and the loop goes on,
 * while a read or parse failure ends the whole import with one error log. The file is neither
 * deleted nor changed here, so the import runs again on every start that finds it.
 */
package com.garvinor.simplelogin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.resolver.Resolver;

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

        // Only null and empty values are resolved, so every password is read as the text written:
        // 0123, 12.50 or yes stay as typed instead of becoming numbers or booleans.
        Yaml yaml = new Yaml(new Constructor(new LoaderOptions()), new Representer(new DumperOptions()), new DumperOptions(), new LoaderOptions(), new Resolver() {
            @Override protected void addImplicitResolvers() { addImplicitResolver(Tag.NULL, NULL, "~nN\0"); addImplicitResolver(Tag.NULL, EMPTY, null); }
        });
        try (InputStream input = new FileInputStream(oldFile)) {
            // The map's value type is not checked at load. A value that is not a string, such as a
            // nested list, makes getValue throw ClassCastException, which the outer catch turns
            // into the read-failure log and which ends the loop.
            Map<String, String> data = yaml.load(input);
            if (data == null) return;

            for (Map.Entry<String, String> entry : data.entrySet()) {
                String key = entry.getKey();
                String plainPassword = entry.getValue();
                
                // A null or empty value means there is nothing to import for that key; under this
                // resolver a blank value or ~ loads as null.
                if (plainPassword == null || plainPassword.isEmpty()) continue;

                try {
                    // A malformed key makes fromString throw IllegalArgumentException before
                    // anything is hashed or stored, so that key is only logged as invalid.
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
