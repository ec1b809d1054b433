/*
 * Dispatches the account commands by lower-cased name against shared plugin state: the database
 * for password hashes and 2FA secrets, the loggedIn and loginAttempts maps, pending2FA and the
 * session manager. changepass is handled first because it also serves the console; every other
 * command requires a Player and runs inside one try block whose SQLException handler logs and
 * reports an internal error. register and login set loggedIn, which delacc, enable2fa and
 * disable2fa then require, and 2FA setup or account deletion is handed to Confirm2FA or
 * ConfirmDelAcc for a second, confirming step.
 */
package com.garvinor.simplelogin;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.sql.SQLException;
import java.util.Locale;
import java.util.UUID;

public class CommandHandler {

    private final SimpleLogin plugin;

    public CommandHandler(SimpleLogin plugin) {
        this.plugin = plugin;
    }

    public boolean onCommand(Sender sender, String command, String label, String[] args) {
        // Locale.ROOT keeps the case folding independent of the server's default locale, so a name
        // such as LOGIN always maps to login.
        String cmd = command.toLowerCase(Locale.ROOT);

        // /changepass works for console or players with permission
        if (cmd.equals("changepass")) {
            // Operators pass even without the simplelogin.changepass permission node; any other
            // sender needs that node.
            if (!sender.isOp() && !sender.hasPermission("simplelogin.changepass")) {
                sender.sendMessage(plugin.getConfig().getString("message.no_permission"));
                return true;
            }
            // Expects exactly two arguments, the target name then the new password, e.g.
            // /changepass Steve newpass123.
            if (args.length != 2) {
                sender.sendMessage(plugin.getConfig().getString("message.changepass_usage"));
                return true;
            }

            // Only an online player can be targeted; a null lookup result is reported as the
            // player not being online.
            Player target = plugin.platform().findPlayer(args[0]);
            if (target == null) {
                sender.sendMessage(plugin.getConfig().getString("message.player_not_online"));
                return true;
            }

            try {
                // The plain password is hashed before it is written, and setPassword's upsert also
                // creates a row if the target has none; the target's login state and 2FA secret
                // are left as they are.
                String newHash = PasswordHasher.hash(args[1]);
                // Update database with new password
                plugin.getDatabase().setPassword(target.getUniqueId(), newHash);
                sender.sendMessage(plugin.getConfig().getString("message.changepass_success")
                        .replace("%player%", target.getName()));
                target.sendMessage(plugin.getConfig().getString("message.changepass_notify"));
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error in changepass");
                e.printStackTrace();
                sender.sendMessage(plugin.getConfig().getString("message.internal_error"));
            }
            return true;
        }

        // For other commands, sender must be a Player
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfig().getString("message.only_players"));
            return true;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();

        try {
            switch (cmd) {
                case "register": {
                    // A stored hash means the UUID is already registered; this is checked before
                    // the argument count, so a registered player never sees the usage text.
                    if (plugin.getDatabase().getPasswordHash(uuid) != null) {
                        player.sendMessage(plugin.getConfig().getString("message.already_registered"));
                        return true;
                    }

                    if (args.length != 2) {
                        player.sendMessage(plugin.getConfig().getString("message.register"));
                        return true;
                    }

                    if (!args[0].equals(args[1])) {
                        player.sendMessage(plugin.getConfig().getString("message.register_mismatch"));
                        return true;
                    }

                    // The minimum comes from min-password-length, defaulting to 8 when unset or
                    // not a number; with 8, a 7-character password such as abc1234 is rejected.
                    if (args[0].length() < plugin.getConfig().getInt("min-password-length", 8)) {
                        player.sendMessage(plugin.getConfig().getString("message.too_short"));
                        return true;
                    }

                    String hash = PasswordHasher.hash(args[0]);
                    // Store new password in database
                    plugin.getDatabase().setPassword(uuid, hash);
                    // Registration marks the player logged in at once, so no /login is needed
                    // afterwards.
                    plugin.loggedIn.put(uuid, true);
                    // The 2FA prompt that follows is a message only; no secret exists until
                    // enable2fa and its confirmation step run.
                    player.sendMessage(plugin.getConfig().getString("message.register_success"));

                    // Prompt for 2FA setup after registration
                    player.sendMessage(plugin.getConfig().getString("message.2faprompt"));
                    break;
                }

                case "login": {
                    // Retrieve stored password hash
                    String hash = plugin.getDatabase().getPasswordHash(uuid);
                    // A missing hash means no row exists for this UUID, so login is refused before
                    // the logged-in or 2FA state is examined.
                    if (hash == null) {
                        player.sendMessage(plugin.getConfig().getString("message.not_registered"));
                        return true;
                    }

                    if (plugin.loggedIn.getOrDefault(uuid, false)) {
                        player.sendMessage(plugin.getConfig().getString("message.already_loggedin"));
                        return true;
                    }

                    // Retrieve stored 2FA secret key
                    String secret = plugin.getDatabase().getSecret(uuid);
                    // A non-null stored secret is the only sign that 2FA is on; it decides both
                    // the usage text and whether a code is required.
                    boolean is2FAEnabled = secret != null;

                    if (args.length < 1) {
                        player.sendMessage(plugin.getConfig().getString(is2FAEnabled ? "message.2faenabled" : "message.login"));
                        return true;
                    }

                    // Verify password
                    if (!PasswordHasher.verify(args[0], hash)) {
                        // Failures are counted per UUID in loginAttempts; a missing entry counts
                        // as 0, so failures go 1, 2, 3 and the third one kicks the player.
                        int attempts = plugin.loginAttempts.getOrDefault(uuid, 0) + 1;
                        plugin.loginAttempts.put(uuid, attempts);
                        player.sendMessage(plugin.getConfig().getString("message.login_fail"));
                        if (attempts >= 3) {
                            player.kickPlayer(plugin.getConfig().getString("message.too_many_attempts"));
                        }
                        return true;
                    }

                    // If 2FA is enabled, verify TOTP code
                    if (is2FAEnabled) {
                        if (args.length < 2) {
                            player.sendMessage(plugin.getConfig().getString("message.2faenabled"));
                            return true;
                        }

                        int code;
                        try {
                            code = Integer.parseInt(args[1]);
                        } catch (NumberFormatException e) {
                            player.sendMessage(plugin.getConfig().getString("message.2fainvalid_format"));
                            return true;
                        }

                        GoogleAuthenticator gAuth = new GoogleAuthenticator();
                        boolean codeValid;
                        try {
                            // A non-numeric code above, or an exception from authorize here, is
                            // reported without adding to loginAttempts.
                            codeValid = gAuth.authorize(secret, code);
                        } catch (Exception e) {
                            plugin.getLogger().warning("2FA verification error for " + player.getName() + ": " + e.getMessage());
                            player.sendMessage(plugin.getConfig().getString("message.2fainvalid_code"));
                            return true;
                        }
                        if (!codeValid) {
                            // A wrong code counts toward the same limit as a wrong password.
                            int attempts = plugin.loginAttempts.getOrDefault(uuid, 0) + 1;
                            plugin.loginAttempts.put(uuid, attempts);
                            player.sendMessage(plugin.getConfig().getString("message.2fainvalid_code"));
                            if (attempts >= 3) {
                                player.kickPlayer(plugin.getConfig().getString("message.too_many_attempts"));
                            }
                            return true;
                        }
                    }

                    // Successful login
                    plugin.loggedIn.put(uuid, true);
                    // A success resets the failure count to 0 so earlier misses do not carry over
                    // to the next login.
                    plugin.loginAttempts.put(uuid, 0);

                    // If 2FA is enabled, create a session for this login
                    if (is2FAEnabled) {
                        // A session is only created for 2FA accounts, keyed by UUID and the
                        // player's current IP.
                        plugin.getSessionManager().createSession(uuid, player.ip());
                    }

                    player.sendMessage(plugin.getConfig().getString("message.login_success"));
                    break;
                }

                case "delacc": {
                    // Any argument, such as /delacc confirm or /delacc cancel, is passed on to
                    // ConfirmDelAcc, skipping the registration and login checks below.
                    if (args.length > 0) {

                        plugin.confirmDelAcc.onCommand(sender, command, label, args);
                        return true;
                    }
                    if (plugin.getDatabase().getPasswordHash(uuid) == null) {
                        player.sendMessage(plugin.getConfig().getString("message.not_registered"));
                        return true;
                    }
                    if (!plugin.loggedIn.getOrDefault(uuid, false)) {
                        player.sendMessage(plugin.getConfig().getString("message.must_login_delete"));
                        return true;
                    }


                    // The secret is null when 2FA is off; startConfirmation uses that to choose
                    // between a 2FA code and a password for the confirm step.
                    String secret = plugin.getDatabase().getSecret(uuid);

                    plugin.confirmDelAcc.startConfirmation(player, secret);
                    break;
                }

                case "slreload":
                    if (!player.isOp()) {
                        player.sendMessage(plugin.getConfig().getString("message.no_permission"));
                        break;
                    }

                    plugin.reloadConfig();
                    plugin.reloadDatabase();
                    player.sendMessage(plugin.getConfig().getString("message.reload_success"));
                    break;

                case "enable2fa":
                    // 2fa-allowed defaults to true, so 2FA stays available unless the setting is
                    // the boolean false.
                    if (!plugin.getConfig().getBoolean("2fa-allowed", true)) {
                        player.sendMessage(plugin.getConfig().getString("message.2fa_not_allowed"));
                        break;
                    }

                    if (!plugin.loggedIn.getOrDefault(uuid, false)) {
                        player.sendMessage("§cYou must be logged in to enable 2FA.");
                        break;
                    }

                    // Check if 2FA is already enabled
                    if (plugin.getDatabase().getSecret(uuid) != null) {
                        player.sendMessage(plugin.getConfig().getString("message.2fa_already_enabled"));
                        break;
                    }

                    // Check if 2FA setup already pending
                    if (plugin.pending2FA.containsKey(uuid)) {
                        player.sendMessage(plugin.getConfig().getString("message.2fa_already_pending"));
                        break;
                    }

                    // A new key is only generated after all checks pass; Confirm2FA keeps it in
                    // pending2FA and writes it to the database only once the player confirms a
                    // valid code.
                    GoogleAuthenticator gAuth = new GoogleAuthenticator();
                    String secretKey = gAuth.createCredentials().getKey();

                    new Confirm2FA(plugin).startConfirmation(player, secretKey);
                    break;

                case "disable2fa":
                    if (!plugin.getConfig().getBoolean("2fa-allowed", true)) {
                        player.sendMessage(plugin.getConfig().getString("message.2fa_not_allowed"));
                        break;
                    }

                    if (!plugin.loggedIn.getOrDefault(uuid, false)) {
                        player.sendMessage(plugin.getConfig().getString("message.must_login"));
                        break;
                    }

                    // Disabling needs only the logged-in state and an existing secret;
                    // removeSecret then sets the stored secret to null, which turns 2FA off for
                    // later logins.
                    String currentSecret = plugin.getDatabase().getSecret(uuid);
                    if (currentSecret == null) {
                        player.sendMessage(plugin.getConfig().getString("message.2fa_not_enabled"));
                        break;
                    }

                    // Remove secret from database
                    plugin.getDatabase().removeSecret(uuid);
                    player.sendMessage(plugin.getConfig().getString("message.2fa_disabled"));
                    break;
            }
        } catch (SQLException e) {
            // The handler logs, prints the stack trace and tells the player; the command still
            // returns true.
            plugin.getLogger().severe("Database error in CommandHandler");
            e.printStackTrace();
            player.sendMessage(plugin.getConfig().getString("message.internal_error"));
        }

        return true;
    }
}
