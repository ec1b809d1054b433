/*
 * Catches players' plain and signed slash-command packets and takes login and register commands
 * out of the normal command path. A matching packet is cancelled on the receiving thread, and the
 * registered plugin command is then run directly on the main thread with the split arguments.
 * Nothing is caught until register is called.
 */
package com.garvinor.simplelogin;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Arrays;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

public class CommandPacketListener extends PacketAdapter {
    public CommandPacketListener(SimpleLogin plugin) {
        // HIGHEST priority runs this listener after lower-priority listeners on the same packet
        // types.
        super(plugin, ListenerPriority.HIGHEST,
                PacketType.Play.Client.CHAT_COMMAND, PacketType.Play.Client.CHAT_COMMAND_SIGNED);
    }

    public void register() {
        ProtocolLibrary.getProtocolManager().addPacketListener(this);
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
        // readSafely gives null when the packet has no string at index 0.
        String command = event.getPacket().getStrings().readSafely(0);
        if (command == null || command.isEmpty()) return;

        // Split command and arguments
        String[] parts = command.split(" ", -1);
        // The root locale keeps lower-casing free of the server locale, so "LOGIN" matches.
        String cmdName = parts[0].toLowerCase(Locale.ROOT);

        // Only intercept login/register commands
        if (!cmdName.equals("login") && !cmdName.equals("register")) return;

        // Cancel the packet so it never reaches Minecraft's command system
        event.setCancelled(true);

        // Run the actual logic on the main server thread
        Player player = event.getPlayer();
        // Because split used limit -1, trailing empty strings are kept: "login pw " gives ["pw",
        // ""], while a bare "login" gives an empty array.
        String[] args = parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0];
        // The Bukkit API is called on the main thread, since packet events may arrive on another
        // thread.
        Bukkit.getScheduler().runTask(getPlugin(), () -> {
            PluginCommand pluginCommand = Bukkit.getPluginCommand(cmdName);
            // With no command registered under that name, the cancelled packet is simply dropped.
            if (pluginCommand != null) {
                // Manually invoke the command if it's registered
                pluginCommand.execute(player, cmdName, args);
            }
        });
    }
}
