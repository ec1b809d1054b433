// Stand-in for Minecraft's MinecraftServer: game version, player list, commands, console, and tasks run on the next tick.
package net.minecraft.server;

import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final String version;
    private final PrintStream out;
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(String version, PrintStream out) {
        this.version = version;
        this.out = out;
    }

    public String getServerVersion() { return version; }

    public PlayerList getPlayerList() { return playerList; }

    /** SRG names: getServerVersion (m_7630_, and m_129786_ from game 1.20.2) and getPlayerList. */
    public String m_7630_() { return getServerVersion(); }

    public String m_129786_() { return getServerVersion(); }

    public PlayerList m_6846_() { return getPlayerList(); }

    /** Fabric's intermediary names: the game version, and the player list as class_3324. */
    public String method_3827() { return version; }

    public net.minecraft.class_3324 method_3760() { return new net.minecraft.class_3324(this); }

    public Commands getCommands() { return commands; }

    /** The console: permission level 4, its replies printed as "[console] text". */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(null, 4, (Component text) -> out.println("[console] " + text.getString()), this);
    }

    public void execute(Runnable task) { tasks.add(task); }

    /** The stand-in is a dedicated server. */
    public boolean isDedicatedServer() { return true; }

    /** Runs the tasks queued so far; what they queue waits for the next call. */
    public void runTasks() {
        for (int queued = tasks.size(); queued > 0; queued--) tasks.remove().run();
    }

    /** Where the server prints what players and the console are sent. */
    public PrintStream out() { return out; }

    /** Called once a player has left the player list; the stand-in server posts its loader's event here. */
    public void playerLeft(ServerPlayer player) {}
}
