package com.garvinor.simplelogin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up newer releases of this project on Modrinth, keeping only versions whose game version
 * and loader both match this server.
 */
public class ModrinthUpdateChecker {
    private static final String API_BASE = "https://api.modrinth.com/v2/project/";
    /**
     * The timeout applies separately to connect and to read, so one request can take about ten
     * seconds.
     */
    private static final int TIMEOUT_MS = 5000; // 5s connect + 5s read

    private final String projectId;
    private final String currentVersion;
    private final String minecraftVersion;  // e.g. "1.20.1"
    private final String[] loaders;         // e.g. {"fabric"}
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

    /**
     * Creates a checker for the "simple-login" project, filtered to the "fabric" loader.
     *
     * @param logger           Logger used to report the result
     * @param currentVersion   The version string of the plugin you are running, e.g. {@code "1.0.1"}
     * @param minecraftVersion The Minecraft version your server targets, e.g. {@code "1.20.1"}
     */
    public ModrinthUpdateChecker(Logger logger, String currentVersion, String minecraftVersion) {
        this(logger, currentVersion, minecraftVersion, "fabric");
    }

    /**
     * Creates a checker filtered to the given loader, e.g. {@code "forge"} or {@code "neoforge"}.
     */
    public ModrinthUpdateChecker(Logger logger, String currentVersion, String minecraftVersion, String loader) {
        this.logger = logger;
        this.projectId = "simple-login";
        this.currentVersion = currentVersion;
        this.minecraftVersion = minecraftVersion;
        this.loaders = new String[]{loader};
    }

    /**
     * Asynchronously checks for the latest version and logs to console.
     */
    public void check() {
        // Runs on the common pool and the result is only logged, so nothing waits on it. Fetch
        // and parse failures reach exceptionally wrapped, and are logged there and swallowed.
        CompletableFuture.supplyAsync(this::fetchLatestCompatibleVersion, executor)
                .thenAccept(latest -> {
                    // Equal or older versions, including the fallback of currentVersion itself,
                    // are logged as up to date.
                    if (compareSemantic(latest, currentVersion) > 0) {
                        logger.warning("A new update is available: " + latest + " (you are on " + currentVersion + ")");
                        logger.warning("Download it at: https://modrinth.com/plugin/" + projectId + "/version/" + latest);
                    } else {
                        logger.info("Plugin is up to date (" + currentVersion + ")");
                    }
                }).exceptionally(ex -> {
                    // Errors from fetching, parsing or comparing all end up here, wrapped by the
                    // future.
                    logger.warning("Update check failed: " + ex.getMessage());
                    return null;
                });
    }

    /**
     * Asynchronously checks for the latest version and invokes the callback.
     *
     * @param callback called with the {@link UpdateResult} on success or {@link UpdateCallback#onError} on failure
     */
    public void checkAsync(UpdateCallback callback) {
        CompletableFuture.supplyAsync(this::fetchLatestCompatibleVersion, executor)
                .thenAccept(latestVersion -> {
                    // Runs on the pool thread, not the caller's thread, so the callback must
                    // handle its own threading.
                    boolean updateAvailable = compareSemantic(latestVersion, currentVersion) > 0;
                    callback.onResult(new UpdateResult(updateAvailable, currentVersion, latestVersion));
                })
                .exceptionally(ex -> {
                    // Also reached if onResult throws, so a failing callback is then given onError
                    // too.
                    callback.onError("Could not check for updates: " + ex.getMessage());
                    return null;
                });
    }

    /**
     * Queries Modrinth and returns the highest compatible version string,
     * or {@code currentVersion} if nothing better is found.
     */
    private String fetchLatestCompatibleVersion() {
        try {
            // The system property simplelogin.modrinthApi points the check at another API base.
            String raw = fetch(System.getProperty("simplelogin.modrinthApi", API_BASE) + projectId + "/version");
            JSONArray versions = new JSONArray(raw);
            // Starting from currentVersion means the result is never lower than it. An empty or
            // fully incompatible list returns currentVersion.
            String best = currentVersion;

            for (int i = 0; i < versions.length(); i++) {
                JSONObject v = versions.getJSONObject(i);
                if (matchesMinecraftVersion(v) && matchesLoader(v)) {
                    String versionNumber = v.getString("version_number");
                    // The comparison is strictly greater, so among versions that compare equal the
                    // first one listed wins.
                    if (compareSemantic(versionNumber, best) > 0) {
                        best = versionNumber;
                    }
                }
            }
            return best;

        } catch (Exception e) {
            // Wraps checked exceptions so the supplier can throw; the future then completes
            // exceptionally.
            throw new RuntimeException(e);
        }
    }

    private boolean matchesMinecraftVersion(JSONObject version) {
        // Throws if an entry has no game_versions array, which fails the whole check.
        JSONArray gameVersions = version.getJSONArray("game_versions");
        for (int i = 0; i < gameVersions.length(); i++) {
            // This is an exact, case-sensitive match, so "1.20" does not match "1.20.1".
            if (gameVersions.getString(i).equals(minecraftVersion)) return true;
        }
        return false;
    }

    private boolean matchesLoader(JSONObject version) {
        JSONArray vLoaders = version.getJSONArray("loaders");
        for (int i = 0; i < vLoaders.length(); i++) {
            String name = vLoaders.getString(i);
            for (String supported : loaders) {
                // Loader names are compared ignoring case, unlike game versions.
                if (name.equalsIgnoreCase(supported)) return true;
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

        // A 4xx or 5xx response makes getInputStream throw, which fails the check. Newlines are
        // dropped, which JSON tolerates between tokens.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            return reader.lines().collect(Collectors.joining());
        }
    }

    // -------------------------------------------------------------------------
    // Semantic version comparison  (e.g. "1.10.2" > "1.9.3")
    // -------------------------------------------------------------------------
    static int compareSemantic(String v1, String v2) {
        // Example: for "1.10.2" and "1.9.3", the first segments are equal (1 = 1), then 10 > 9, so
        // the result is positive. Missing segments count as 0, so "1.2" equals "1.2.0".
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        int len = Math.max(p1.length, p2.length);

        for (int i = 0; i < len; i++) {
            int n1 = i < p1.length ? parseSegment(p1[i]) : 0;
            int n2 = i < p2.length ? parseSegment(p2[i]) : 0;
            // Returns the difference rather than -1, 0 or 1. Callers only test the sign.
            if (n1 != n2) return n1 - n2;
        }
        return 0;
    }

    /**
     * Handles segments that contain non-numeric suffixes (e.g. "2-beta" → 2).
     */
    private static int parseSegment(String segment) {
        // Only leading digits are kept: "2-beta" gives 2 and "beta" gives 0, so "1.0.0-beta"
        // equals "1.0.0". A digit run too long for an int makes parseInt throw.
        String digits = segment.replaceAll("[^0-9].*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // -------------------------------------------------------------------------
    // Callback + result types
    // -------------------------------------------------------------------------

    /** Callback interface for {@link #checkAsync} */
    public interface UpdateCallback {
        void onResult(UpdateResult result);

        /**
         * Writes to standard error unless the implementer overrides it.
         */
        default void onError(String message) {
            System.err.println("[UpdateChecker] " + message);
        }
    }

    /** Holds the outcome of a version check. */
    public record UpdateResult(boolean updateAvailable, String currentVersion,
                               String latestVersion) {

        @Override
        public String toString() {
            return updateAvailable
                    ? "Update available! Current: " + currentVersion + " → Latest: " + latestVersion
                    : "You are on the latest version: " + currentVersion;
        }
    }
}
