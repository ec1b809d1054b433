/*
 * Loads settings from a YAML file at the given path, seeded from the bundled /config.yml, and
 * answers dotted-key lookups that fall back to the bundled defaults and then to a caller-supplied
 * value. reload replaces both maps, which are volatile so other threads see the new ones.
 */
package com.garvinor.simplelogin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Reloadable file-backed configuration with dotted-path defaults and typed lookups. */
public final class Configuration {
    private final Path path;
    private volatile Map<String, Object> defaults;
    private volatile Map<String, Object> values;

    public Configuration(Path path) { this.path = path; reload(); }

    /**
     * The bundled file is read once and used twice: parsed as defaults, and copied to the path
     * only when no file exists yet, so an existing file is never overwritten. Any I/O or parse
     * failure becomes an IllegalStateException.
     */
    public void reload() {
        try {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            try (InputStream in = Configuration.class.getResourceAsStream("/config.yml")) {
                if (in == null) throw new IOException("Missing default configuration");
                byte[] bytes = in.readAllBytes();
                defaults = yaml.load(new String(bytes, StandardCharsets.UTF_8));
                Files.createDirectories(path.getParent());
                if (!Files.exists(path)) Files.write(path, bytes, StandardOpenOption.CREATE_NEW);
            }
            try (Reader reader = Files.newBufferedReader(path)) {
                Map<String, Object> next = yaml.load(reader);
                // An empty file parses to null and is stored as an empty map, so every lookup then
                // falls back to defaults.
                values = next == null ? Map.of() : next;
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read SimpleLogin configuration", e);
        }
    }

    private Object lookup(Map<String, Object> source, String key) {
        Object value = source;
        // Each dot-separated part descends one map level; e.g. message.login reads the login entry
        // of the message map, and a missing or non-map step yields null.
        for (String part : key.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(part) : null;
        return value;
    }

    private Object get(String key) {
        Object value = lookup(values, key);
        return value == null ? lookup(defaults, key) : value;
    }

    public String getString(String key) { Object v = get(key); return v == null ? "" : String.valueOf(v); }
    public int getInt(String key, int fallback) { Object v = get(key); return v instanceof Number n ? n.intValue() : fallback; }
    public long getLong(String key, long fallback) { Object v = get(key); return v instanceof Number n ? n.longValue() : fallback; }
    public boolean getBoolean(String key, boolean fallback) { Object v = get(key); return v instanceof Boolean b ? b : fallback; }
}
