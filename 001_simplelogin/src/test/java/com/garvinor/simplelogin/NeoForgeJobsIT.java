/*
 * Starts one StandInServer in this JVM for the whole class, captures everything it prints in
 * OUTPUT, and drives it with console lines. run marks the buffer before each batch, so a test sees
 * only what its own lines printed. Players and accounts persist on the shared server, so each test
 * uses player names that no other test uses. Assertions check the printed replies and call
 * FmlLogin's static hooks directly on the live ServerPlayer objects.
 */
package com.garvinor.simplelogin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvinor.simplelogin.adapters.v1_21_1.FmlLogin;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * The jobs on NeoForge, through the jar as the stand-in server loads it (UniversalEntrypoint,
 * adapter 1.21.1, FmlLogin, core). One server for the class; each test has its own players.
 */
class NeoForgeJobsIT {
    /**
     * Shared by all tests; run uses its current size as the start of a test's output.
     */
    static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    static StandInServer server;

    /**
     * The modrinthApi property is set before the server is built, so the update check made during
     * startup sees it.
     */
    @BeforeAll
    static void start() throws Exception {
        // Nothing listens on port 9 here, so the update check fails at once without leaving the machine.
        System.setProperty("simplelogin.modrinthApi", "http://127.0.0.1:9/");
        Path dir = Files.createTempDirectory("neoforge-jobs");
        server = new StandInServer("neoforge", "1.21.1", Path.of(System.getProperty("modJar")), dir,
                new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
        assertTrue(Files.exists(dir.resolve("config/SimpleLogin/config.yml")));
        assertTrue(Files.exists(dir.resolve("config/SimpleLogin/passwords.db")));
    }

    @AfterAll
    static void stop() {
        server.line("stop");
    }

    /** Runs console lines and returns what they printed. */
    static String run(String... lines) {
        // Everything printed before this mark belongs to earlier calls and is cut off by the
        // substring below.
        int from = OUTPUT.size();
        for (String line : lines) server.line(line);
        return OUTPUT.toString(StandardCharsets.UTF_8).substring(from);
    }

    /**
     * Joins a new player and registers it with secret12, the password later steps log in with.
     */
    static String registered(String name) {
        return run("join " + name, name + " /register secret12 secret12");
    }

    @Test
    void joinRestrictsAndPrompts() {
        String out = run("join Alex");
        ServerPlayer alex = server.player("Alex");
        assertTrue(out.contains("[Alex] Please register with /register <password> <password>"), out);
        assertEquals(0F, alex.getAbilities().getWalkingSpeed());
        assertTrue(alex.hasEffect(MobEffects.BLINDNESS));
        assertTrue(run("tick 60").contains("[Alex] Please register"));
    }

    @Test
    void registerLogsInAndMismatchedPasswordsAreRefused() {
        String out = run("join Reg", "Reg /register secret12 other123", "Reg /register secret12 secret12");
        assertTrue(out.contains("[Reg] The passwords do not match."), out);
        assertTrue(out.contains("[Reg] You are registered and logged in."), out);
        // Registration must lift the restriction, restoring the walking speed from the 0 checked
        // at join to 0.1.
        assertEquals(0.1F, server.player("Reg").getAbilities().getWalkingSpeed());
        assertFalse(FmlLogin.blocked(server.player("Reg")));
    }

    @Test
    void loginCountsWrongPasswordsAndTheThirdKicks() {
        registered("Log");
        String out = run("quit Log", "join Log", "Log /login wrong123", "Log /login secret12");
        assertTrue(out.contains("[Log] Wrong password."), out);
        assertTrue(out.contains("[Log] You are logged in."), out);
        // The earlier session had one wrong attempt and then a successful login; in this session
        // three wrong passwords end in a kick, and the player is gone afterwards.
        out = run("quit Log", "join Log", "Log /login bad1", "Log /login bad2", "Log /login bad3");
        assertTrue(out.contains("[kick Log] Too many failed login attempts."), out);
        assertEquals(null, server.player("Log"));
    }

    @Test
    void beforeLoginChatCommandsAndGameplayAreRefused() {
        run("join Held");
        ServerPlayer held = server.player("Held");
        // The tick after the chat line lets notices handled on the next tick reach the output
        // before it is read.
        String out = run("Held say hello", "tick");
        assertTrue(out.contains("[Held] You must log in before you can chat."), out);
        assertFalse(out.contains("<Held> hello"), out);
        assertTrue(FmlLogin.blocked(held));
        assertTrue(FmlLogin.restrictedConnection(held));
        assertTrue(FmlLogin.rejectGameplayCommand(held, "/help"));
        assertTrue(run("tick").contains("[Held] You must log in first."));
        // The mixin hands the chat-command packet over: /login is taken off the normal path.
        assertTrue(FmlLogin.interceptPrivateCommand(held, "register secret12 secret12"));
        assertTrue(run("tick").contains("[Held] You are registered and logged in."));
        assertFalse(FmlLogin.blocked(held));
        assertFalse(FmlLogin.rejectGameplayCommand(held, "/help"));
    }

    @Test
    void changepassFromTheConsoleAndByAHolderOfTheNode() {
        registered("Target");
        registered("Helper");
        String out = run("console /changepass Target newpass1", "Helper /changepass Target other123");
        assertTrue(out.contains("[console] The password of Target was changed."), out);
        assertTrue(out.contains("[Target] Your password was changed by an administrator."), out);
        assertTrue(out.contains("[Helper] You don't have permission to do that."), out);
        // The console set newpass1, then Helper's second try, now holding the node, set other123.
        // So the login with newpass1 fails and the one with other123 succeeds.
        out = run("grant Helper simplelogin.changepass", "Helper /changepass Target other123",
                "quit Target", "join Target", "Target /login newpass1", "Target /login other123");
        assertTrue(out.contains("[Helper] The password of Target was changed."), out);
        assertTrue(out.contains("[Target] Wrong password."), out);
        assertTrue(out.contains("[Target] You are logged in."), out);
    }

    @Test
    void delaccWithConfirmAndWithCancel() {
        registered("Del");
        // After cancel nothing is requested, so the confirm reports that no deletion is pending.
        String out = run("Del /delacc", "Del /delacc cancel", "Del /delacc confirm secret12");
        assertTrue(out.contains("[Del] Confirm with /delacc confirm <password> within 30 seconds"), out);
        assertTrue(out.contains("[Del] Account deletion cancelled."), out);
        assertTrue(out.contains("[Del] No account deletion is pending."), out);
        // 599 ticks pass without expiry and the next tick expires the request, so it lasts 600
        // ticks, which the prompt gives as 30 seconds.
        out = run("Del /delacc", "tick 599");
        assertFalse(out.contains("expired"), out);
        assertTrue(run("tick").contains("[Del] Account deletion request expired."));
        out = run("Del /delacc", "Del /delacc confirm secret12", "quit Del", "join Del");
        assertTrue(out.contains("[Del] Your account was deleted."), out);
        assertTrue(out.contains("[Del] Please register"), out);
    }

    static String enable2fa(String name) {
        String out = run(name + " /enable2fa");
        // The secret is taken from the reply text and turned into a current code to confirm setup.
        // It is returned so tests can make codes for later logins.
        Matcher key = Pattern.compile("\\[" + name + "] Your secret key: (\\S+)").matcher(out);
        assertTrue(key.find(), out);
        out = run(name + " /2faconfirm " + code(key.group(1)));
        assertTrue(out.contains("[" + name + "] 2FA enabled."), out);
        return key.group(1);
    }

    static String code(String secret) {
        // Codes are time-based and zero-padded to six digits, so a value of 42 is sent as 000042.
        return String.format("%06d", new GoogleAuthenticator().getTotpPassword(secret));
    }

    @Test
    void twoFactorEnableConfirmLoginAndDisable() {
        registered("Totp");
        String secret = enable2fa("Totp");
        // Each rejoin here uses a new address, unlike the session test, so no rejoin in this test
        // is logged in by a session.
        String out = run("quit Totp", "join Totp 10.0.0.5", "Totp /login secret12");
        assertTrue(out.contains("[Totp] Please log in with /login <password> <2fa code>"), out);
        assertTrue(FmlLogin.blocked(server.player("Totp")));
        out = run("Totp /login secret12 " + code(secret), "Totp /disable2fa", "quit Totp", "join Totp 10.0.0.6", "Totp /login secret12");
        assertTrue(out.contains("[Totp] You are logged in."), out);
        assertTrue(out.contains("[Totp] 2FA disabled."), out);
        // Splitting with limit -1 keeps trailing empty parts, so n occurrences give n+1 parts.
        // Exactly two logins must appear: the one with a code and the one after 2FA was disabled.
        assertEquals(2, out.split("You are logged in.", -1).length - 1, out);
    }

    @Test
    void anUnconfirmedTwoFactorSetupExpires() {
        registered("Late");
        // 6000 ticks pass before the confirm, so the setup has expired and the code value does not
        // matter.
        String out = run("Late /enable2fa", "tick 6000", "Late /2faconfirm 123456");
        assertTrue(out.contains("[Late] 2FA setup expired."), out);
        assertTrue(out.contains("[Late] No 2FA setup is pending."), out);
    }

    @Test
    void aRejoinFromTheSameIpLogsInByItselfUntilAbortsession() {
        registered("Sess");
        String secret = enable2fa("Sess");
        run("quit Sess", "join Sess 10.0.0.7", "Sess /login secret12 " + code(secret));
        String out = run("quit Sess", "join Sess 10.0.0.7");
        assertTrue(out.contains("[Sess] Welcome back! Your session logged you in."), out);
        assertFalse(FmlLogin.blocked(server.player("Sess")));
        out = run("Sess /abortsession", "quit Sess", "join Sess 10.0.0.7");
        assertTrue(out.contains("[Sess] Your session has been aborted."), out);
        assertFalse(out.contains("Welcome back"), out);
        assertTrue(FmlLogin.blocked(server.player("Sess")));
    }

    @Test
    void slreloadByAnOpAndRespawnKeepsTheLogin() {
        registered("Admin");
        // The first /slreload comes before op and is refused. Respawn then replaces the player
        // object, and the login and walking speed must carry over to the new one.
        String out = run("Admin /slreload", "op Admin", "Admin /slreload", "respawn Admin");
        assertTrue(out.contains("[Admin] You don't have permission to do that."), out);
        assertTrue(out.contains("[Admin] SimpleLogin reloaded."), out);
        assertFalse(FmlLogin.blocked(server.player("Admin")));
        assertEquals(0.1F, server.player("Admin").getAbilities().getWalkingSpeed());
    }

    @Test
    void theTimeoutKicks() {
        run("join Slow");
        // 6000 ticks without logging in reach the 300-second limit named in the kick message, and
        // the player is removed.
        String out = run("tick 6000");
        assertTrue(out.contains("[kick Slow] You took longer than 300 seconds to log in."), out);
        assertEquals(null, server.player("Slow"));
    }
}
