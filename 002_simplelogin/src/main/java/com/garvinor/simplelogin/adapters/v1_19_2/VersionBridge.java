/*
 * Gathers the game calls that FmlLogin makes into one class. Messages are parsed by LegacyText
 * before they are sent. Op and permission checks go through LoaderEntrypoint, and the address and
 * connection state are read from the player's connection.
 */
package com.garvinor.simplelogin.adapters.v1_19_2;

import java.net.SocketAddress;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class VersionBridge {
	private VersionBridge() {}

	public static MutableComponent literal(String value) {
		return Component.m_237113_(value);
	}

	public static Component text(String value) {
		return LegacyText.parse(value);
	}

	public static void send(ServerPlayer player, String message) {
		player.m_213846_(text(message));
	}

	public static void send(CommandSourceStack source, String message) {
		source.m_81354_(text(message), false);
	}

	/**
	 * LoaderEntrypoint.permission grants everything on this same check, so any op passes every
	 * permission query.
	 */
	public static boolean op(CommandSourceStack source) { return source.m_6761_(1); }

	public static boolean permission(CommandSourceStack source, String permission) {
		return LoaderEntrypoint.permission(source, permission);
	}

	public static SocketAddress address(ServerPlayer player) {
		return player.f_8906_.f_9742_.m_129523_();
	}

	public static boolean connected(ServerPlayer player) {
		return player.f_8906_.f_9742_.m_129536_();
	}

	public static void restrict(ServerPlayer player, boolean restricted, boolean blindness) {
		// Restricting sets both ability values to 0, and lifting the restriction sets them to 0.1
		// and 0.05.
		player.m_150110_().m_35948_(restricted ? 0 : .1F);
		player.m_150110_().m_35943_(restricted ? 0 : .05F);
		// The effect lasts Integer.MAX_VALUE ticks and is neither ambient nor visible. In every
		// other case it is removed, so lifting the restriction clears it.
		if (restricted && blindness) player.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
				Integer.MAX_VALUE, 1, false, false));
		else player.m_21195_(MobEffects.f_19610_);
		player.m_6885_();
	}
}
