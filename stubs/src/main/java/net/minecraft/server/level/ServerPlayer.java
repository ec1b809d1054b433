// Stand-in for Minecraft's ServerPlayer: its connection, its effects, and messages printed as "[NAME] text".
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    /** connection under its SRG name; whoever sets one sets both. */
    public ServerGamePacketListenerImpl f_8906_;
    private final MinecraftServer server;
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();

    public ServerPlayer(MinecraftServer server, UUID id, String name) {
        super(id, name);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** Dropped once the connection has closed. */
    public void sendSystemMessage(Component message) {
        if (connection != null && connection.isAcceptingMessages()) server.out().println("[" + getName().getString() + "] " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, server.getPlayerList().getPermissionLevel(getUUID()), this::sendSystemMessage, server);
    }

    public boolean addEffect(MobEffectInstance effect) { effects.put(effect.getEffect(), effect); return true; }

    public boolean removeEffect(MobEffect effect) { return effects.remove(effect) != null; }

    public boolean hasEffect(MobEffect effect) { return effects.containsKey(effect); }

    /** Would send the abilities to the client; here they are simply kept in getAbilities(). */
    public void onUpdateAbilities() {}

    /** SRG names: sendSystemMessage; sendMessage(Component, UUID) up to 1.18.2; createCommandSourceStack; addEffect; removeEffect; onUpdateAbilities. */
    public void m_213846_(Component message) { sendSystemMessage(message); }

    public void m_6352_(Component message, UUID sender) { sendSystemMessage(message); }

    public CommandSourceStack m_20203_() { return createCommandSourceStack(); }

    public boolean m_7292_(MobEffectInstance effect) { return addEffect(effect); }

    public boolean m_21195_(MobEffect effect) { return removeEffect(effect); }

    public void m_6885_() { onUpdateAbilities(); }
}
