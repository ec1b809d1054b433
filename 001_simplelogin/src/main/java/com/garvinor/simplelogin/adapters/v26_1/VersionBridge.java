/*
 * Gathers version-specific server calls into static helpers: building and sending text, permission
 * checks, reading a player's network connection through the ConnectionAccessor mixin, and applying
 * movement restriction. Other classes in this package call these instead of server APIs directly.
 */
package com.garvinor.simplelogin.adapters.v26_1;

import com.garvinor.simplelogin.mixins.v26_1.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge {
    private VersionBridge(){}
    public static MutableComponent literal(String value){return Component.literal(value);}
    public static Component text(String value){return LegacyText.parse(value);}
    public static void send(ServerPlayer p,String message){p.sendSystemMessage(text(message));}
    /**
     * Passing false keeps the reply from being broadcast to other operators.
     */
    public static void send(CommandSourceStack s,String message){s.sendSuccess(()->text(message),false);}
    /**
     * Operator here means holding moderator-level command permission.
     */
    public static boolean op(CommandSourceStack s){return s.permissions().hasPermission(Permissions.COMMANDS_MODERATOR);}
    public static boolean permission(CommandSourceStack s,String permission){return LoaderEntrypoint.permission(s,permission);}
    /**
     * The cast relies on the mixin adding ConnectionAccessor to the connection class.
     */
    public static SocketAddress address(ServerPlayer p){return ((ConnectionAccessor)p.connection).simplelogin$connection().getRemoteAddress();}
    public static boolean connected(ServerPlayer p){return ((ConnectionAccessor)p.connection).simplelogin$connection().isConnected();}
    /**
     * Restricting sets walk and fly speed to 0, and lifting it restores 0.1 and 0.05. Blindness
     * lasts Integer.MAX_VALUE ticks without particles or icon. Any other case removes all
     * blindness, and onUpdateAbilities sends the new abilities to the client.
     */
    public static void restrict(ServerPlayer p,boolean restricted,boolean blindness){p.getAbilities().setWalkingSpeed(restricted?0:.1f);p.getAbilities().setFlyingSpeed(restricted?0:.05f);if(restricted&&blindness)p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS,Integer.MAX_VALUE,1,false,false));else p.removeEffect(MobEffects.BLINDNESS);p.onUpdateAbilities();}
}
