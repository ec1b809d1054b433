/*
 * Gathers the game calls the adapter needs behind static methods. Messages are converted from §
 * codes by LegacyText, op means permission level 1, permission checks go to LoaderEntrypoint, and
 * connection details are read through ConnectionAccessor.
 */
package com.garvinor.simplelogin.adapters.v1_20_6;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge {
	private VersionBridge(){}
	public static MutableComponent literal(String value){return Component.literal(value);}
	public static Component text(String value){return LegacyText.parse(value);}
	public static void send(ServerPlayer p,String message){p.sendSystemMessage(text(message));}
	public static void send(CommandSourceStack s,String message){s.sendSuccess(()->text(message),false);}
	public static boolean op(CommandSourceStack s){return s.hasPermission(1);}
	public static boolean permission(CommandSourceStack s,String permission){return LoaderEntrypoint.permission(s,permission);}
	/**
	 * Both connection reads depend on p.connection implementing ConnectionAccessor; otherwise the
	 * cast throws ClassCastException.
	 */
	public static SocketAddress address(ServerPlayer p){return ((com.garvinor.simplelogin.mixins.v1_20_6.ConnectionAccessor)p.connection).simplelogin$connection().getRemoteAddress();}
	public static boolean connected(ServerPlayer p){return ((com.garvinor.simplelogin.mixins.v1_20_6.ConnectionAccessor)p.connection).simplelogin$connection().isConnected();}
	/**
	 * Restriction sets walking and flying speed to zero, and lifting it sets them back to 0.1 and
	 * 0.05. onUpdateAbilities then pushes the changed abilities.
	 */
	public static void restrict(ServerPlayer p,boolean restricted,boolean blindness){
		p.getAbilities().setWalkingSpeed(restricted?0F:0.1F);p.getAbilities().setFlyingSpeed(restricted?0F:0.05F);
		// Blindness lasts Integer.MAX_VALUE ticks at amplifier 1 without particles. Every other
		// case removes blindness, even blindness the player got from elsewhere.
		if(restricted&&blindness)p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS,Integer.MAX_VALUE,1,false,false));else p.removeEffect(MobEffects.BLINDNESS);
		p.onUpdateAbilities();}
}
