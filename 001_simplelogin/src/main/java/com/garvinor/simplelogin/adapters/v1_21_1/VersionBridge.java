/*
 * Collects the Minecraft calls the adapter uses into static helpers. Text goes through LegacyText,
 * operator means permission level 1, and the remote address and connection state come from the
 * underlying connection reached through ConnectionAccessor.
 */
package com.garvinor.simplelogin.adapters.v1_21_1;

import com.garvinor.simplelogin.mixins.v1_21_1.ConnectionAccessor;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge { private VersionBridge(){}
 public static MutableComponent literal(String text){return Component.literal(text);}
 public static Component text(String text){return LegacyText.parse(text);}
 public static void send(ServerPlayer player,String text){player.sendSystemMessage(text(text));}
 public static void send(CommandSourceStack source,String text){source.sendSuccess(()->text(text),false);}
 public static boolean op(CommandSourceStack source){return source.hasPermission(1);}
 public static boolean permission(CommandSourceStack source,String node){return LoaderEntrypoint.permission(source,node);}
 public static SocketAddress address(ServerPlayer player){return ((ConnectionAccessor)player.connection).simplelogin$connection().getRemoteAddress();}
 public static boolean connected(ServerPlayer player){return ((ConnectionAccessor)player.connection).simplelogin$connection().isConnected();}
 /**
  * An active restriction sets walk and fly speed to zero, otherwise they are set to 0.1 and 0.05.
  * Blindness is added only when both flags are true, lasting Integer.MAX_VALUE ticks with no
  * particles, and removed in every other case.
  */
 public static void restrict(ServerPlayer p,boolean active,boolean blind){p.getAbilities().setWalkingSpeed(active?0F:.1F);p.getAbilities().setFlyingSpeed(active?0F:.05F);if(active&&blind)p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS,Integer.MAX_VALUE,1,false,false));else p.removeEffect(MobEffects.BLINDNESS);p.onUpdateAbilities();}
}
