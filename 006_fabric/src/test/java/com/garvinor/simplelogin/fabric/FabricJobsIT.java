/*
 * Starts a StandInServer on the Fabric mod jar named by the modJar system property, with a fresh
 * temporary directory, and records everything it prints. It then feeds console lines that take
 * player Steve through joining, being blocked, registering, rejoining and logging in. At the end
 * it asserts on the recorded text and on Steve's state.
 */
package com.garvinor.simplelogin.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The Fabric jar as the stand-in server runs it: FabricLogin's server entrypoint, the core. */
class FabricJobsIT {

    @Test
    void aPlayerIsHeldThenRegistersAndLogsIn() throws Exception {
        // Nothing listens on port 9 here, so the update check fails at once without leaving the machine.
        System.setProperty("simplelogin.modrinthApi", "http://127.0.0.1:9/");
        // Autoflushing PrintStream, so every line the server prints reaches this buffer before it
        // is read.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Path dir = Files.createTempDirectory("fabric");
        StandInServer server = new StandInServer("fabric", "1.21.1", Path.of(System.getProperty("modJar")), dir,
                new PrintStream(output, true, StandardCharsets.UTF_8));
        // Building the server alone is enough for the mod to create its config and password
        // database under config/SimpleLogin.
        assertTrue(Files.exists(dir.resolve("config/SimpleLogin/config.yml")));
        assertTrue(Files.exists(dir.resolve("config/SimpleLogin/passwords.db")));
        // Before registering, every use, attack and chat attempt should be refused; the FAIL lines
        // and the chat refusal are checked further down.
        for (String line : new String[]{"join Steve", "use Steve", "attack Steve", "Steve say hi", "tick"}) server.line(line);
        class_3222 steve = (class_3222) server.player("Steve");
        // A walking speed of zero shows the unauthenticated player is frozen.
        assertEquals(0F, steve.getAbilities().getWalkingSpeed());
        assertTrue(FabricLogin.rejectGameplayCommand(steve, "/help"));
        // Quitting and rejoining after /register makes the later /login check the stored password
        // rather than the session that registration opened.
        for (String line : new String[]{"tick", "Steve /register secret12 secret12", "quit Steve", "join Steve",
                "Steve /login secret12", "use Steve", "Steve say hi", "stop"}) server.line(line);
        String out = output.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("[Steve] Please register with /register <password> <password>"), out);
        assertTrue(out.contains("[use Steve] block=FAIL entity=FAIL item=FAIL"), out);
        assertTrue(out.contains("[attack Steve] block=FAIL entity=FAIL"), out);
        assertTrue(out.contains("[Steve] You must log in before you can chat."), out);
        assertTrue(out.contains("[Steve] You must log in first."), out);
        assertTrue(out.contains("[Steve] You are registered and logged in."), out);
        assertTrue(out.contains("[Steve] You are logged in."), out);
        assertTrue(out.contains("[use Steve] block=PASS entity=PASS item=PASS"), out);
        // split with limit -1 yields one piece more than there are matches; for example, one
        // "<Steve> hi" gives 2 pieces, so 1. Only the chat after login may be broadcast.
        assertEquals(1, out.split("<Steve> hi", -1).length - 1, out);
        assertFalse(out.contains("Error:"), out);
    }
}
