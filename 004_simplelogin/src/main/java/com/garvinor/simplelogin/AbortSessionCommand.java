/*
 * Ends a player's remembered login session on request. Non-player senders get a refusal; for
 * players, the session manager is asked whether a valid session exists for their UUID and current
 * IP, and only then is the session removed and a confirmation sent.
 */
package com.garvinor.simplelogin;

import java.util.UUID;

public class AbortSessionCommand {

    private final SimpleLogin plugin;

    public AbortSessionCommand(SimpleLogin plugin) {
        this.plugin = plugin;
    }

    public boolean onCommand(Sender sender, String command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();
        String ip = player.ip();

        if (plugin.getSessionManager().hasValidSession(uuid, ip)) {
            plugin.getSessionManager().removeSession(uuid);
            player.sendMessage("§cYour session has been aborted. You will need to log in again next time.");
        } else {
            player.sendMessage("§eNo active session found.");
        }
        return true;
    }
}
