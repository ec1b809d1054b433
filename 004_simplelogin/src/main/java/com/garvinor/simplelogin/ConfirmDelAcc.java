/*
 * Runs the second step of account deletion. startConfirmation records a pending request in
 * pendingdel, keyed by UUID and holding the 2FA secret or the NO_2FA marker, and schedules its
 * expiry; onCommand then handles confirm, which checks a 2FA code or the password before deleting
 * the account, and cancel. A wrong code or password drops the pending request, so the player must
 * start over with /delacc.
 */
package com.garvinor.simplelogin;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.util.UUID;

public class ConfirmDelAcc {

    /**
     * Stored in pendingdel in place of a secret when the account has no 2FA, so confirm knows to
     * ask for the password.
     */
    private static final String NO_2FA = "";
    /**
     * Seconds before a pending deletion expires, read from delacc-confirm-timeout (default 30)
     * once when this object is built.
     */
    public int timeoutSeconds;

    private final SimpleLogin plugin;

    public ConfirmDelAcc(SimpleLogin plugin) {
        this.plugin = plugin;
        this.timeoutSeconds = plugin.getConfig().getInt("delacc-confirm-timeout", 30);
    }

    /**
     * Starts the account deletion confirmation process.
     *
     * @param player   the player requesting account deletion
     * @param dbsecret the 2FA secret if enabled, or null if not
     */
    public void startConfirmation(Player player, String dbsecret) {
        UUID uuid = player.getUniqueId();
        // new String gives every request its own object even for the same secret, which lets the
        // expiry task below tell this request apart from a later one with ==.
        String request = new String(dbsecret != null ? dbsecret : "");

        plugin.pendingdel.put(uuid, request);

        boolean is2FAEnabled = dbsecret != null;

        if (is2FAEnabled) {
            player.sendMessage(plugin.getConfig().getString("message.account_delete_2fa_confirm_prompt")
                    .replace("%seconds%", String.valueOf(timeoutSeconds)));
        } else {
            player.sendMessage(plugin.getConfig().getString("message.account_delete_no2fa_confirm_prompt")
                    .replace("%seconds%", String.valueOf(timeoutSeconds)));
        }

        // The delay is seconds times 20, e.g. 30 becomes 600. The entry is only removed if it is
        // still this exact object, so a request restarted before the timer fires is not expired
        // early.
        plugin.schedule(player, () -> {
            if (plugin.pendingdel.get(uuid) == request) {
                plugin.pendingdel.remove(uuid);
                Player online = plugin.platform().findPlayer(uuid);
                if (online != null && online.isOnline()) {
                    online.sendMessage(plugin.getConfig().getString("message.account_delete_expired"));
                }
            }
        }, timeoutSeconds * 20L);
    }

    /**
     * Handles the account deletion command execution.
     *
     * @param sender the command sender
     * @return always true
     */
    public boolean onCommand(Sender sender, String command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfig().getString("message.only_players"));
            return true;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();

        // With no subcommand both usage lines are shown, since it is not yet known which kind of
        // account this is.
        if (args.length == 0) {
            player.sendMessage(plugin.getConfig().getString("message.account_delete_2fa_confirm_usage"));
            player.sendMessage(plugin.getConfig().getString("message.account_delete_no2fa_confirm_usage"));
            return true;
        }

        String subcommand = args[0].toLowerCase();

        switch (subcommand) {
            case "confirm":
                if (!plugin.pendingdel.containsKey(uuid)) {
                    player.sendMessage(plugin.getConfig().getString("message.account_delete_no_pending"));
                    return true;
                }

                String secret = plugin.pendingdel.get(uuid);
                // Anything other than the NO_2FA marker is taken as the 2FA secret to check the
                // code against.
                boolean is2FAEnabled = !secret.equals(NO_2FA);

                if (is2FAEnabled) {
                    if (args.length < 2) {
                        player.sendMessage(plugin.getConfig().getString("message.account_delete_2fa_confirm_usage"));
                        return true;
                    }

                    String input = args[1];
                    // Exactly six ASCII digits are accepted, e.g. 012345 passes and 12345 fails,
                    // so the parseInt below cannot throw.
                    if (!input.matches("\\d{6}")) {
                        player.sendMessage(plugin.getConfig().getString("message.account_delete_invalid_2fa"));
                        plugin.pendingdel.remove(uuid);
                        return true;
                    }

                    GoogleAuthenticator gAuth = new GoogleAuthenticator();
                    int code = Integer.parseInt(input);
                    if (!gAuth.authorize(secret, code)) {
                        player.sendMessage(plugin.getConfig().getString("message.account_delete_invalid_2fa"));
                        plugin.pendingdel.remove(uuid);
                        return true;
                    }

                    // The account row is removed first; then the session, any pending 2FA setup
                    // and the pending request are cleared and the player is marked logged out.
                    plugin.getDatabase().deleteUser(uuid);

                    // Remove all sessions for this player
                    plugin.getSessionManager().removeSession(uuid);

                    plugin.pending2FA.remove(uuid);
                    plugin.loggedIn.put(uuid, false);
                    plugin.pendingdel.remove(uuid);

                    player.sendMessage(plugin.getConfig().getString("message.account_deleted_success"));

                } else {
                    // No 2FA, user must provide password

                    if (args.length < 2) {
                        player.sendMessage(plugin.getConfig().getString("message.account_delete_no2fa_confirm_usage"));
                        return true;
                    }

                    String input = args[1];

                    // A null hash means no account row exists for this UUID; the request is
                    // dropped.
                    String storedHash = plugin.getDatabase().getPasswordHash(uuid);

                    if (storedHash == null) {
                        player.sendMessage(plugin.getConfig().getString("message.account_delete_no_password"));
                        plugin.pendingdel.remove(uuid);
                        return true;
                    }

                    // One wrong password cancels the request, just as a wrong 2FA code does.
                    if (!PasswordHasher.verify(input, storedHash)) {
                        player.sendMessage(plugin.getConfig().getString("message.account_delete_wrong_password"));
                        plugin.pendingdel.remove(uuid);
                        return true;
                    }

                    plugin.getDatabase().deleteUser(uuid);

                    // Remove all sessions for this player
                    plugin.getSessionManager().removeSession(uuid);

                    plugin.pending2FA.remove(uuid);
                    plugin.loggedIn.put(uuid, false);
                    plugin.pendingdel.remove(uuid);

                    player.sendMessage(plugin.getConfig().getString("message.account_deleted_success"));
                }
                break;

            // Cancel clears any pending request and always reports it cancelled, even if none was
            // open.
            case "cancel":
                plugin.pendingdel.remove(uuid);
                player.sendMessage(plugin.getConfig().getString("message.account_delete_cancelled"));
                break;

            default:
                player.sendMessage(plugin.getConfig().getString("message.account_delete_usage"));
                break;
        }
        return true;
    }
}
