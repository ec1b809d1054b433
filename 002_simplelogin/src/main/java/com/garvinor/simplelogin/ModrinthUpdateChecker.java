package com.garvinor.simplelogin;

import com.garvinor.simplelogin.lib.json.JSONArray;
import com.garvinor.simplelogin.lib.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Finds the newest Modrinth release of this project that lists the running game version and one of
 * the loaders, then logs or reports it. The network work runs off the caller's thread.
 */
public class ModrinthUpdateChecker {

    private static final String API_BASE = "https://api.modrinth.com/v2/project/";

    private static final int TIMEOUT_MS = 5000;

    private final String projectId;
    private final String currentVersion;
    private final String minecraftVersion;

    private final String[] loaders;

    private final Logger logger;

    // Runs tasks on the common pool with this class's loader as the context class loader.
    private final Executor executor = command ->
            ForkJoinPool.commonPool().execute(() -> {
                Thread thread = Thread.currentThread();
                ClassLoader previous = thread.getContextClassLoader();
                try {
                    // Common-pool threads are shared, so the previous loader is put back in
                    // finally; otherwise later unrelated tasks would keep this class's loader.
                    thread.setContextClassLoader(ModrinthUpdateChecker.class.getClassLoader());
                    command.run();
                } finally {
                    thread.setContextClassLoader(previous);
                }
            });

    public ModrinthUpdateChecker(Logger logger, String currentVersion, String minecraftVersion) {
        this(logger, currentVersion, minecraftVersion, "fabric");
    }

    public ModrinthUpdateChecker(Logger logger, String currentVersion, String minecraftVersion, String loader) {
        this.logger = logger;
        this.projectId = "simple-login";
        this.currentVersion = currentVersion;
        this.minecraftVersion = minecraftVersion;
        this.loaders = new String[]{loader};
    }

    public void check() {

        // Fetch and parse failures reach exceptionally wrapped, and are logged there and
        // swallowed, so nothing propagates to the caller.
        CompletableFuture.supplyAsync(this::fetchLatestCompatibleVersion, executor).thenAccept(latest -> {
            if (compareSemantic(latest, currentVersion) > 0) {
                logger.warning("A new update is available: " + latest + " (you are on " + currentVersion + ")");
                logger.warning("Download it at: https://modrinth.com/plugin/" + projectId + "/version/" + latest);
            } else {
                logger.info("Plugin is up to date (" + currentVersion + ")");
            }
        }).exceptionally(ex -> {
            logger.warning("Update check failed: " + ex.getMessage());
            return null;
        });
    }

    public void checkAsync(UpdateCallback callback) {
        CompletableFuture.supplyAsync(this::fetchLatestCompatibleVersion, executor).thenAccept(latestVersion -> {

            boolean updateAvailable = compareSemantic(latestVersion, currentVersion) > 0;
            callback.onResult(new UpdateResult(updateAvailable, currentVersion, latestVersion));

        }).exceptionally(ex -> {
            callback.onError("Could not check for updates: " + ex.getMessage());
            return null;
        });
    }

    private String fetchLatestCompatibleVersion() {

        try {

            String raw = fetch(API_BASE + projectId + "/version");
            JSONArray versions = new JSONArray(raw);

            // Starting from currentVersion means the result is never lower than the running
            // version. With no matching entry, the current version comes back and no update is
            // reported.
            String best = currentVersion;

            for (int i = 0; i < versions.length(); i++) {

                JSONObject v = versions.getJSONObject(i);

                if (!matchesMinecraftVersion(v)) continue;
                if (!matchesLoader(v)) continue;

                String versionNumber = v.getString("version_number");

                // Strict > keeps the earlier of two entries that compare equal, such as "1.2" and
                // "1.2.0".
                if (compareSemantic(versionNumber, best) > 0) {
                    best = versionNumber;
                }
            }

            return best;

        } catch (Exception e) {
            // Wraps checked exceptions so supplyAsync can carry them to exceptionally.
            throw new RuntimeException(e);
        }
    }

    private boolean matchesMinecraftVersion(JSONObject version) {

        JSONArray gameVersions = version.getJSONArray("game_versions");

        for (int i = 0; i < gameVersions.length(); i++) {
            if (gameVersions.getString(i).equals(minecraftVersion)) {
                return true;
            }
        }

        return false;
    }

    private boolean matchesLoader(JSONObject version) {

        JSONArray vLoaders = version.getJSONArray("loaders");

        for (int i = 0; i < vLoaders.length(); i++) {

            String name = vLoaders.getString(i);

            for (String supported : loaders) {
                // Case-insensitive, so "Forge" matches "forge".
                if (name.equalsIgnoreCase(supported)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static String fetch(String urlString) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "ModrinthUpdateChecker/1.0");

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream()))) {
            // Line breaks are dropped, which leaves JSON unchanged because they can only sit
            // between tokens.
            return reader.lines().collect(Collectors.joining());
        }
    }

    /**
     * Compares dot-separated segments as numbers, and a missing segment counts as 0. So "1.2"
     * equals "1.2.0", and "1.10" is greater than "1.9". Only the sign of the result matters.
     */
    static int compareSemantic(String v1, String v2) {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");

        int len = Math.max(p1.length, p2.length);

        for (int i = 0; i < len; i++) {

            int n1 = (i < p1.length) ? parseSegment(p1[i]) : 0;
            int n2 = (i < p2.length) ? parseSegment(p2[i]) : 0;

            if (n1 != n2) return n1 - n2;
        }

        return 0;
    }

    /**
     * Keeps the leading digits: "3-beta" gives 3 and "rc1" gives 0, so "1.2.0-beta" equals
     * "1.2.0". Digits too long for an int make parseInt throw.
     */
    private static int parseSegment(String segment) {

        String digits = segment.replaceAll("[^0-9].*", "");

        if (digits.isEmpty()) return 0;

        return Integer.parseInt(digits);
    }

    public record UpdateResult(boolean updateAvailable, String currentVersion, String latestVersion) {

        @Override
        public String toString() {
            return updateAvailable
                    ? "Update available! Current: " + currentVersion + " → Latest: " + latestVersion
                    : "You are on the latest version: " + currentVersion;
        }
    }

    public interface UpdateCallback {
        void onResult(UpdateResult result);

        /**
         * Prints to stderr unless the implementer overrides it.
         */
        default void onError(String message) {
            System.err.println("[UpdateChecker] " + message);
        }
    }
}
