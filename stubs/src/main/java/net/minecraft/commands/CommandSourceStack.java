// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level, and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Entity entity;
    private final int level;
    private final Consumer<Component> output;
    private final MinecraftServer server;

    public CommandSourceStack(Entity entity, int level, Consumer<Component> output, MinecraftServer server) {
        this.entity = entity;
        this.level = level;
        this.output = output;
        this.server = server;
    }

    /** Null for the console. */
    public Entity getEntity() { return entity; }

    public MinecraftServer getServer() { return server; }

    public boolean hasPermission(int level) { return this.level >= level; }

    /** SRG names: getEntity, hasPermission, sendSuccess with a Component (to game 1.19.4) and with a Supplier (from 1.20). */
    public Entity m_81373_() { return getEntity(); }

    public boolean m_6761_(int level) { return hasPermission(level); }

    public void m_81354_(Component message, boolean broadcastToAdmins) { output.accept(message); }

    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { sendSuccess(message, broadcastToAdmins); }

    public PermissionSet permissions() { return new PermissionSet(level); }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { output.accept(message.get()); }

    public void sendFailure(Component message) { output.accept(message); }
}
