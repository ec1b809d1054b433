/*
 * Deletes a player's stored password through a console-only command: a player sender is refused,
 * the single name argument is resolved to a UUID, and the database row is removed only once a
 * password hash is found for that UUID.
 */
package com.garvinor.simplelogin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ConsoleDelPass implements CommandExecutor {
    private final SimpleLogin plugin;

    public ConsoleDelPass(SimpleLogin plugin) {
        this.plugin = plugin;
    }

     @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the console may remove credentials, so any player sender stops here.
        if (sender instanceof Player) {
            sender.sendMessage("This command can only be executed from the console.");
            return true;
        }

        if (args.length != 1) {
            // Every branch returns true, so Bukkit never shows the plugin.yml usage text and usage
            // is sent by hand.
            sender.sendMessage("Usage: /consoledelpass <player>");
            return true;
        }

        String targetName = args[0];

        // Looking up an offline player by name gives a UUID even for names that never joined, so
        // the hash check below is what rejects unknown names.
        UUID uuid = Bukkit.getOfflinePlayer(targetName).getUniqueId();

        // Check if they are registered
        if (plugin.getDatabase().getPasswordHash(uuid) == null) {
            sender.sendMessage("That player is not registered.");
            return true;
        }

        plugin.getDatabase().deleteUser(uuid);
        sender.sendMessage("Password for player " + targetName + " has been deleted.");
        return true;
    }
}
