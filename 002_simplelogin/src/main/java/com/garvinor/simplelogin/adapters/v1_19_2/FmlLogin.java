package com.garvinor.simplelogin.adapters.v1_19_2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.garvinor.simplelogin.ModrinthUpdateChecker;
import com.garvinor.simplelogin.Platform;
import com.garvinor.simplelogin.Player;
import com.garvinor.simplelogin.Sender;
import com.garvinor.simplelogin.SimpleLogin;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Static hooks copy the volatile instance into a local before use, so the null check and later
 * calls see the same object.
 */
public final class FmlLogin implements Platform {
	public static volatile FmlLogin instance;

	/**
	 * Checks whether a tracked player's connection is still restricted.
	 *
	 * @param player the associated player entity.
	 *
	 * @return whether the player is restricted.
	 */
	public static boolean restrictedConnection(ServerPlayer player) {
		// Only players tracked by join or respawn count here. An untracked player is never
		// restricted by this check, unlike blocked().
		return instance != null && instance.players.containsKey(player.m_20148_()) && blocked(player);
	}

	/**
	 * Checks whether the entity is a player that has not logged in yet.
	 *
	 * @param entity the entity that must be checked.
	 *
	 * @return whether the entity is blocked.
	 */
	public static boolean blocked(Entity entity) {
		if (!(entity instanceof ServerPlayer)) return false;
		FmlLogin mod = instance;
		// Fails closed: before start, after stop, or if startup failed, every player is treated as
		// not logged in. Non-player entities are never blocked.
		return mod == null || mod.core == null || !mod.core.authenticated(entity.m_20148_());
	}

	/**
	 * Called when the player attempts to send a chat message.
	 *
	 * @param player the player that's sending the message.
	 *
	 * @return whether the message should be blocked.
	 */
	public static boolean blockedChat(ServerPlayer player) {
		// With no core the chat is denied whatever the config says. The config key defaults to
		// true when absent.
		boolean denied = blocked(player) && (instance == null || instance.core == null
				|| instance.core.getConfig().getBoolean("block-chat-before-login", true));
		FmlLogin mod = instance;
		if (denied && mod != null && mod.core != null) {
			// The notice is queued on the server thread. The decision below is returned at once
			// and does not wait for it.
			mod.server.execute(() -> {
				FmlPlayer current = mod.players.get(player.m_20148_());
				// Skips the notice if the player quit, or the tracked entry now wraps a different
				// entity, before the task ran.
				if (current != null && current.handle == player && current.isOnline())
					current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
			});
		}
		return denied;
	}

	/**
	 * Concurrent because the static hooks read it and may run off the server thread.
	 */
	private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
	private MinecraftServer server;
	private SimpleLogin core;

	public FmlLogin() {
		instance = this;
	}

	public void start(MinecraftServer minecraftServer, Path config, String loader) {
		server = minecraftServer;
		try {
			core = new SimpleLogin(config.resolve("SimpleLogin"), this);
		}
		catch (Exception e) {
			// Rethrown so the server doesn't run with a null core, which would leave every player
			// blocked.
			throw new IllegalStateException("SimpleLogin failed closed during startup", e);
		}
		new ModrinthUpdateChecker(core.getLogger(), "1.17.0", minecraftServer.m_7630_(), loader).check();
	}

	public void stop() {
		if (core != null) {
			try {
				core.close();
			}
			catch (Exception e) {
				throw new IllegalStateException("SimpleLogin database shutdown failed", e);
			}
			finally {
				core = null;
				players.clear();
			}
		}
	}

	public void tick() {
		if (core != null) core.tick();
	}

	public void join(ServerPlayer handle) {
		FmlPlayer player = new FmlPlayer(handle);
		// Replaces any earlier entry for this UUID before the core sees the player.
		players.put(handle.m_20148_(), player);
		core.join(player);
	}

	public void quit(ServerPlayer handle) {
		FmlPlayer current = players.get(handle.m_20148_());
		// A logout from an entity that is no longer the tracked one is ignored, so it can't end
		// the current session.
		if (current == null || current.handle != handle) return;
		core.quit(handle.m_20148_());
		players.remove(handle.m_20148_());
	}

	/**
	 * Respawn gives a new entity. The map entry is swapped and the core rebinds, rather than
	 * treating it as a fresh join.
	 */
	public void respawn(ServerPlayer handle) {
		FmlPlayer next = new FmlPlayer(handle);
		players.put(handle.m_20148_(), next);
		core.rebind(next);
	}

	public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
		for (String command : SimpleLogin.COMMANDS) {
			// Registered bare and with one greedy argument, so everything after the label reaches
			// execute as a single string.
			dispatcher.register(Commands.m_82127_(command).executes(ctx -> execute(ctx.getSource(), command, ""))
					.then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
							.executes(ctx -> execute(ctx.getSource(), command,
									StringArgumentType.getString(ctx, "arguments")))));
		}
	}

	private int execute(CommandSourceStack source, String command, String args) {
		// A player with no tracked wrapper gets null, and the command quietly does nothing while
		// still returning 1.
		Sender sender = source.m_81373_() instanceof ServerPlayer ? players.get(source.m_81373_().m_20148_())
				: new Sender() {
			@Override
			public void sendMessage(String message) {
				VersionBridge.send(source, message);
			}

			@Override
			public boolean isOp() {
				return VersionBridge.op(source);
			}

			@Override
			public boolean hasPermission(String permission) {
				return VersionBridge.permission(source, permission);
			}
		};
		// An empty argument string gives zero arguments, not one empty one. Double spaces produce
		// empty elements.
		if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
		return 1;
	}

	/**
	 * Intercepts commands that belong to SimpleLogin.
	 *
	 * @param player the player sending the command.
	 * @param raw the command as typed.
	 *
	 * @return whether the command should be blocked.
	 */
	public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
		// The label is lower-cased before lookup, so COMMANDS must hold lower-case names. An empty
		// raw string still yields one element.
		String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
		return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
	}

	/**
	 * Blocks commands the player may not run yet.
	 *
	 * @param player the player sending the command.
	 * @param raw the command as typed.
	 *
	 * @return whether the command should be blocked.
	 */
	public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
		// The leading slash is stripped so the label and allowCommand see the bare command.
		if (raw.startsWith("/")) raw = raw.substring(1);
		FmlLogin mod = instance;
		if (mod == null || mod.core == null) return true;
		if (mod.core.allowCommand(player.m_20148_(), raw)) return false;
		// The result is ignored: a disallowed command is always blocked, and this only queues the
		// login notice.
		interceptCommand(player, raw);
		return true;
	}

	/**
	 * Runs SimpleLogin commands on the server thread, or tells the player to log in first.
	 *
	 * @param player the player sending the command.
	 * @param raw the command as typed.
	 *
	 * @return whether the command should be blocked.
	 */
	public static boolean interceptCommand(ServerPlayer player, String raw) {
		FmlLogin mod = instance;
		if (mod == null || mod.core == null) return true;
		// A limit of -1 keeps trailing empty arguments, e.g. "login pw " gives ["login", "pw",
		// ""].
		String[] parts = raw.split(" ", -1);
		String name = parts[0].toLowerCase(Locale.ROOT);
		boolean owned = SimpleLogin.COMMANDS.contains(name);
		// Allowed foreign commands pass through. Owned commands are always taken over and run by
		// the core, not the dispatcher.
		if (!owned && mod.core.allowCommand(player.m_20148_(), raw)) return false;
		mod.server.execute(() -> {
			FmlPlayer current = mod.players.get(player.m_20148_());
			if (current == null || current.handle != player || !current.isOnline()) return;
			// Re-checked on the server thread, since login state may have changed after queuing.
			if (!mod.core.allowCommand(player.m_20148_(), raw)) {
				current.sendMessage(mod.core.getConfig().getString("message.must_login"));
			} else if (owned) {
				mod.core.execute(current, name, parts.length > 1
						? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
			}
		});
		return true;
	}

	@Override
	public Player findPlayer(UUID id) { return players.get(id); }

	@Override
	public Player findPlayer(String name) {
		// An exact case-insensitive match wins at once. Otherwise the shortest prefix match is
		// chosen, e.g. "st" among "Steve" and "Stu" gives "Stu". Ties depend on map iteration
		// order.
		FmlPlayer best = null;
		for (FmlPlayer player : players.values()) {
			if (player.getName().equalsIgnoreCase(name)) return player;
			if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
					&& (best == null || player.getName().length() < best.getName().length())) best = player;
		}
		return best;
	}

	private final class FmlPlayer implements Player {
		final ServerPlayer handle;

		FmlPlayer(ServerPlayer handle) { this.handle = handle; }

		@Override
		public UUID getUniqueId() { return handle.m_20148_(); }

		@Override
		public String getName() { return handle.m_7755_().getString(); }

		@Override
		public String ip() {
			// Any address other than an InetSocketAddress, such as the in-memory one of an
			// integrated server's host, is given as its text.
			return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString();
		}

		@Override
		public boolean isOnline() {
			// Offline unless the lookup for this UUID returns this very handle, so a wrapper left
			// over from before a respawn reports offline.
			return server.m_6846_().m_11259_(getUniqueId()) == handle && VersionBridge.connected(handle);
		}

		@Override
		public void sendMessage(String message) { VersionBridge.send(handle, message); }

		@Override
		public void kickPlayer(String message) {
			handle.f_8906_.m_9942_(VersionBridge.text(message));
		}

		@Override
		public boolean isOp() { return VersionBridge.op(handle.m_20203_()); }

		@Override
		public boolean hasPermission(String permission) {
			return VersionBridge.permission(handle.m_20203_(), permission);
		}

		@Override
		public void restrict(boolean restricted, boolean blindness) {
			VersionBridge.restrict(handle, restricted, blindness);
		}
	}
}
