package com.garvinor.simplelogin;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.sql.SQLException;
import java.util.UUID;

public class Confirm2FA {

    private final SimpleLogin plugin;

    /**
     * @param plugin reference to the main plugin instance
     */
    public Confirm2FA(SimpleLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Initiates the 2FA confirmation process for the specified player.
     *
     * <p>Associates the verification secret with the player for a specified timeout.
     * The player is prompted to confirm the secret code within the timeout.</p>
     *
     * @param player the player to confirm 2FA
     * @param secret the 2FA secret associated with the player
     */
    public void startConfirmation(Player player, String secret) {
        UUID uuid = player.getUniqueId();
        // The timeout defaults to 300 seconds when it is not configured.
        int timeoutSeconds = plugin.getConfig().getInt("2fa-confirm-timeout", 300);

        // An existing pending entry for this player is overwritten by the new secret.
        plugin.pending2FA.put(uuid, secret);

        player.sendMessage(plugin.getConfig().getString("message.2fa_confirm_prompt")
                .replace("%seconds%", String.valueOf(timeoutSeconds)));
        player.sendMessage("§eYour secret key: §f" + secret);

        // The delay is the timeout times 20, so 300 s gives 6000. The 20L literal keeps the
        // multiplication in long.
        plugin.schedule(player, () -> {
            // The two-argument remove clears the entry only while it still maps to this exact
            // secret, so an older timer cannot cancel a newer setup.
            if (plugin.pending2FA.remove(uuid, secret)) {
                Player online = plugin.platform().findPlayer(uuid);
                if (online != null && online.isOnline()) {
                    online.sendMessage(plugin.getConfig().getString("message.2fa_confirm_expired"));
                }
            }
        }, timeoutSeconds * 20L);
    }

    /**
     * Handles the command for confirming the 2FA setup.
     *
     * <p>Verifies the provided verification code against the stored secret.
     * If valid, saves the secret to the database.</p>
     *
     * @param sender the command sender (must be a player)
     */
    public boolean onCommand(Sender sender, String command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfig().getString("message.only_players"));
            return true;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();

        // Confirmation requires an active login as well as a pending secret.
        if (!plugin.loggedIn.getOrDefault(uuid, false)) {
            player.sendMessage(plugin.getConfig().getString("message.must_login"));
            return true;
        }

        if (!plugin.pending2FA.containsKey(uuid)) {
            player.sendMessage(plugin.getConfig().getString("message.2fa_no_pending"));
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(plugin.getConfig().getString("message.2fa_confirm_usage"));
            return true;
        }

        int code;
        try {
            code = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getConfig().getString("message.2fainvalid_format"));
            return true;
        }

        String secret = plugin.pending2FA.get(uuid);
        GoogleAuthenticator gAuth = new GoogleAuthenticator();
        boolean valid;
        try {
            // Any exception from the authenticator counts as an invalid code.
            valid = gAuth.authorize(secret, code);
        } catch (Exception e) {
            plugin.getLogger().warning("2FA confirm error for " + player.getName() + ": " + e.getMessage());
            player.sendMessage(plugin.getConfig().getString("message.2fainvalid_code"));
            return true;
        }

        if (valid) {
            try {
                plugin.getDatabase().setSecret(uuid, secret);

                // The pending entry is cleared only after the secret is stored. A database failure
                // leaves it in place so the player can retry before expiry.
                plugin.pending2FA.remove(uuid);

                player.sendMessage(plugin.getConfig().getString("message.2fa_confirm_success"));
            } catch (SQLException e) {
                plugin.getLogger().severe("DB error saving 2FA secret for " + player.getName());
                e.printStackTrace();
                player.sendMessage(plugin.getConfig().getString("message.internal_error"));
            }
        } else {
            // A wrong code keeps the pending setup, so the player may try again until the timer
            // expires.
            player.sendMessage(plugin.getConfig().getString("message.2fainvalid_code"));
        }

        return true;
    }
}
