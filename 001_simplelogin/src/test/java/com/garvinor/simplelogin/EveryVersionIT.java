/*
 * Reads the adapter inventory from inside the mod jar and, for every key ending in .package,
 * starts a separate JVM running standin.StandInServer on that version. Each JVM gets a fixed
 * console script on stdin, and the test checks the merged output for the expected replies and for
 * the absence of "Error:". A second test starts one more JVM on 1.12.2 with an empty script and
 * expects a non-zero exit and a refusal message. Each process gets its own temporary directory, so
 * no version sees files another one wrote.
 */
package com.garvinor.simplelogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/**
 * Each version in the jar's inventory is its own code: the stand-in server starts on it, a process
 * a version for the static state, and a player registers and logs in; so does the host of an
 * integrated server, whose connection has an in-memory address.
 */
class EveryVersionIT {
    static final String LOADER = "neoforge";

    @Test
    void everyVersionInTheInventoryRegistersAndLogsIn() throws Exception {
        Path jar = Path.of(System.getProperty("modJar"));
        Properties inventory = new Properties();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            inventory.load(zip.getInputStream(zip.getEntry("META-INF/simplelogin-adapters.properties")));
        }
        // The loader named in the inventory must equal LOADER, which is also the loader argument
        // passed to every process started below.
        assertTrue(inventory.getProperty("loader").equals(LOADER));
        for (String key : inventory.stringPropertyNames()) {
            if (!key.endsWith(".package")) continue;
            // For a key such as 1.21.1.package the version is 1.21.1; with no such keys the loop
            // runs zero times and only the loader check above applies.
            String version = key.substring(0, key.length() - ".package".length());
            Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dsimplelogin.modrinthApi=http://127.0.0.1:9/", "-cp", System.getProperty("java.class.path"),
                    "standin.StandInServer", LOADER, version, jar.toString(), Files.createTempDirectory(version).toString())
                    .redirectErrorStream(true).start();
            // The trailing empty element makes the joined script end in a newline, so stop is a
            // complete last line.
            server.getOutputStream().write(String.join("\n", "join Steve", "Steve /register secret12 secret12",
                    "quit Steve", "join Steve", "Steve /login secret12",
                    "join Host local", "Host /register secret12 secret12", "Host /abortsession", "stop", "").getBytes(StandardCharsets.UTF_8));
            server.getOutputStream().close();
            // Output is read to the end before waitFor, so the child never stalls on a full pipe
            // while the test waits for it to exit.
            String out = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            server.waitFor();
            assertTrue(out.contains("SimpleLogin selected " + LOADER + " adapter " + version), version + ":\n" + out);
            assertTrue(out.contains("[Steve] You are registered and logged in."), version + ":\n" + out);
            assertTrue(out.contains("[Steve] You are logged in."), version + ":\n" + out);
            assertTrue(out.contains("[Host] No active session found."), version + ":\n" + out);
            assertFalse(out.contains("Error:"), version + ":\n" + out);
        }
    }

    @Test
    void anUnsupportedGameVersionIsRefused() throws Exception {
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.StandInServer", LOADER, "1.12.2",
                System.getProperty("modJar"), Files.createTempDirectory("old").toString()).redirectErrorStream(true).start();
        server.getOutputStream().close();
        String out = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(server.waitFor() != 0);
        assertTrue(out.contains("No packaged SimpleLogin adapter for Minecraft 1.12.2"), out);
    }
}
