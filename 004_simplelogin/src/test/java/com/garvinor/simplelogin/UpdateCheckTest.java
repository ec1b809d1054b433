/*
 * Runs ModrinthUpdateChecker.check() for a plugin on 1.17.0, game version 1.21.1 and loader
 * neoforge, and asserts on the first message it logs. Each test writes a versions list to a
 * temporary file and builds a ModrinthApi from it. The simplelogin.modrinthApi system property is
 * pointed at that api's base(), and the logged line is read from a queue filled by a handler
 * attached to the logger. In the first case only 1.18.0 and 1.18.2 pass both the game-version and
 * loader filters, so the expected 1.18.2 is the higher of them.
 */
package com.garvinor.simplelogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModrinthApi;

/** check() against the stand-in of Modrinth's API. */
class UpdateCheckTest {
    @TempDir Path dir;
    private final LinkedBlockingQueue<String> logged = new LinkedBlockingQueue<>();
    private final Logger logger = Logger.getLogger("UpdateCheckTest");

    private String result(String base) throws Exception {
        // The named logger is one shared object across test instances, so every call adds one more
        // handler; each handler feeds its own instance's queue, and only this instance's queue is
        // read.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        // Set before check() so the checker sees this base; reset() clears it after each test.
        System.setProperty("simplelogin.modrinthApi", base);
        new ModrinthUpdateChecker(logger, "1.17.0", "1.21.1", "neoforge").check();
        // poll gives null if nothing is logged within 20 seconds, which then fails the caller's
        // assertion.
        return logged.poll(20, TimeUnit.SECONDS);
    }

    private String check(String versions) throws Exception {
        Path file = dir.resolve("versions.json");
        Files.writeString(file, versions);
        // The api is closed only after result() has returned a message, so it stays open for the
        // whole check.
        try (ModrinthApi api = new ModrinthApi(0, file)) {
            return result(api.base());
        }
    }

    @AfterEach
    void reset() {
        System.clearProperty("simplelogin.modrinthApi");
    }

    @Test
    void theHighestCompatibleVersionAboveTheRunningOneIsReported() throws Exception {
        String first = check("["
                + "{\"version_number\":\"1.18.0\",\"game_versions\":[\"1.21.1\"],\"loaders\":[\"NeoForge\"]},"
                + "{\"version_number\":\"1.20.0\",\"game_versions\":[\"1.21.1\"],\"loaders\":[\"fabric\"]},"
                + "{\"version_number\":\"1.19.0\",\"game_versions\":[\"1.21.4\"],\"loaders\":[\"neoforge\"]},"
                + "{\"version_number\":\"1.18.2\",\"game_versions\":[\"1.20.1\",\"1.21.1\"],\"loaders\":[\"neoforge\"]}]");
        assertEquals("A new update is available: 1.18.2 (you are on 1.17.0)", first);
    }

    @Test
    void withNothingAboveTheRunningVersionItIsUpToDate() throws Exception {
        assertEquals("Plugin is up to date (1.17.0)", check(
                "[{\"version_number\":\"1.16.9\",\"game_versions\":[\"1.21.1\"],\"loaders\":[\"neoforge\"]}]"));
    }

    @Test
    void withTheApiDownTheFailureIsLogged() throws Exception {
        Path file = dir.resolve("versions.json");
        Files.writeString(file, "[]");
        String base;
        try (ModrinthApi api = new ModrinthApi(0, file)) {
            base = api.base();
        }
        String message = result(base);
        assertTrue(message.startsWith("Update check failed: "), message);
    }
}
