/*
 * Connects a NeoForge server to the SimpleLogin core. It keeps one wrapper per online player UUID
 * and forwards start, stop, tick, join, quit, respawn and command events to the core. Static
 * checks let other server code hold back chat, commands and actions until the core reports the
 * player authenticated. These checks read the single instance that the constructor sets. Deferred
 * work runs on the server thread and first confirms that the stored wrapper still holds the same
 * ServerPlayer object and is online, so a reconnect or respawn drops stale work. start must run
 * before join, quit and respawn, since those call core directly.
 */
package com.garvinor.simplelogin.adapters.v1_21_7;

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

public final class FmlLogin implements Platform {
  /**
   * Set by each constructor call, so the last FmlLogin built wins; volatile so other threads see
   * it, and the static methods copy it to a local before use.
   */
  public static volatile FmlLogin instance;
  /**
   * Maps a UUID to its current wrapper; join and respawn replace the entry, and quit removes it
   * only for the stored ServerPlayer object.
   */
  private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
  private MinecraftServer server; private SimpleLogin core;
  /**
   * Unlike blocked, this is false when there is no instance or the UUID is not in the map, so only
   * tracked, unauthenticated players are restricted.
   */
  public static boolean restrictedConnection(ServerPlayer player) { return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player); }
  /**
   * Non-player entities are never blocked; a player is blocked unless the core says the UUID is
   * authenticated, and also whenever the instance or its core is missing.
   */
  public static boolean blocked(Entity entity) { if (!(entity instanceof ServerPlayer)) return false; FmlLogin mod = instance; return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID()); }
  public static boolean blockedChat(ServerPlayer player) {
    // Passes true as the fallback for the setting; with no instance or core, a player's chat is
    // denied outright.
    boolean denied = blocked(player) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
    FmlLogin mod = instance;
    // notify on the server thread, only if the same player connection is still online
    if (denied && mod != null && mod.core != null) mod.server.execute(() -> { FmlPlayer holder = mod.players.get(player.getUUID()); if (holder != null && holder.handle == player && holder.isOnline()) holder.sendMessage(mod.core.getConfig().getString("message.must_login_chat")); });
    return denied;
  }
  public FmlLogin() { instance = this; }
  /**
   * Any failure while building the core under the "SimpleLogin" config subfolder is rethrown as
   * IllegalStateException rather than left with core null.
   */
  public void start(MinecraftServer minecraftServer, Path config, String loader) {
    server = minecraftServer;
    try { core = new SimpleLogin(config.resolve("SimpleLogin"), this); } catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
    new ModrinthUpdateChecker(core.getLogger(), "1.17.0", minecraftServer.getServerVersion(), loader).check();
  }
  /**
   * The finally block clears core and players even when close throws, so later static checks see
   * no core and block.
   */
  public void stop() { if (core != null) try { core.close(); } catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); } finally { core = null; players.clear(); } }
  public void tick() { if (core != null) core.tick(); }
  /**
   * The new wrapper is stored before core.join, so deferred tasks compare against this
   * connection's ServerPlayer.
   */
  public void join(ServerPlayer handle) { FmlPlayer player = new FmlPlayer(handle); players.put(handle.getUUID(), player); core.join(player); }
  /**
   * The identity check stops a late quit of an old connection from removing the entry of a newer
   * login with the same UUID.
   */
  public void quit(ServerPlayer handle) { FmlPlayer current = players.get(handle.getUUID()); if (current != null && current.handle == handle) { core.quit(handle.getUUID()); players.remove(handle.getUUID()); } }
  /**
   * Respawn gives a new ServerPlayer object, so the wrapper is replaced and the core rebound;
   * otherwise the holder.handle == player checks would fail.
   */
  public void respawn(ServerPlayer handle) { FmlPlayer next = new FmlPlayer(handle); players.put(handle.getUUID(), next); core.rebind(next); }
  public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
    // Each command is registered twice: bare, with empty arguments, and with a greedy string
    // holding the rest of the line.
    for (String command : SimpleLogin.COMMANDS) dispatcher.register(Commands.literal(command)
      .executes(ctx -> execute(ctx.getSource(), command, ""))
      .then(Commands.argument("arguments", StringArgumentType.greedyString()).executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
  }
  /**
   * Player sources use their stored wrapper; if none exists, sender is null and nothing runs.
   * Arguments are split on single spaces, so "a  b" gives "a", "", "b". The method always returns
   * 1.
   */
  private int execute(CommandSourceStack source, String command, String args) {
    Sender sender = source.getEntity() instanceof ServerPlayer ? players.get(source.getEntity().getUUID()) : new Sender() { public void sendMessage(String message) { VersionBridge.send(source, message); } public boolean isOp() { return VersionBridge.op(source); } public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); } };
    if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
    return 1;
  }
  /**
   * Only the first word, lowercased, is matched, so "Login pw" counts as "login"; other commands
   * return false without further checks.
   */
  public static boolean interceptPrivateCommand(ServerPlayer player, String raw) { String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT); return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw); }
  /**
   * A leading slash is stripped; with no instance or core the command is rejected, an allowed one
   * passes (false), and any other is handed to interceptCommand and rejected.
   */
  public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
    if (raw.startsWith("/")) raw = raw.substring(1);
    FmlLogin mod = instance;
    if (mod == null || mod.core == null) return true;
    if (mod.core.allowCommand(player.getUUID(), raw)) return false;
    interceptCommand(player, raw);
    return true;
  }
  /**
   * The split keeps trailing empty strings, so "login pw " yields "login", "pw", "". The plugin's
   * own commands are always taken over, even when allowed; other commands pass only if the core
   * allows them.
   */
  public static boolean interceptCommand(ServerPlayer player, String raw) {
    FmlLogin mod = instance;
    if (mod == null || mod.core == null) return true;
    String[] parts = raw.split(" ", -1); String name = parts[0].toLowerCase(Locale.ROOT);
    boolean owned = SimpleLogin.COMMANDS.contains(name);
    if (!owned && mod.core.allowCommand(player.getUUID(), raw)) return false;
    // handled later on the server thread; the original command is always swallowed
    mod.server.execute(() -> {
      FmlPlayer holder = mod.players.get(player.getUUID());
      if (holder == null || holder.handle != player || !holder.isOnline()) return;
      // Permission is checked again when the task runs; an allowed command that is not the
      // plugin's own does nothing here.
      if (!mod.core.allowCommand(player.getUUID(), raw)) holder.sendMessage(mod.core.getConfig().getString("message.must_login"));
      else if (owned) mod.core.execute(holder, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
    });
    return true;
  }
  public Player findPlayer(UUID id) { return players.get(id); }
  /**
   * An exact case-insensitive match returns at once; otherwise the shortest name starting with the
   * prefix wins, so "ab" picks "abc" over "abcde". Ties keep the first found in map order, and no
   * match gives null.
   */
  public Player findPlayer(String name) { FmlPlayer best = null; for (FmlPlayer player : players.values()) { if (player.getName().equalsIgnoreCase(name)) return player; if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (best == null || player.getName().length() < best.getName().length())) best = player; } return best; }
  private final class FmlPlayer implements Player {
    final ServerPlayer handle; FmlPlayer(ServerPlayer handle) { this.handle = handle; }
    public UUID getUniqueId() { return handle.getUUID(); } public String getName() { return handle.getName().getString(); }
    /**
     * The host of an InetSocketAddress; any other address, such as the in-memory one of an
     * integrated server's host, as its text.
     */
    public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
    /**
     * False once the player list holds a different object for this UUID, as after a respawn, or
     * once the connection is closed.
     */
    public boolean isOnline() { return server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle); }
    public void sendMessage(String message) { VersionBridge.send(handle, message); } public void kickPlayer(String message) { handle.connection.disconnect(VersionBridge.text(message)); }
    /**
     * Op means permission level 1 or higher.
     */
    public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); } public boolean hasPermission(String permission) { return VersionBridge.permission(handle.createCommandSourceStack(), permission); }
    public void restrict(boolean restricted, boolean blindness) {
      VersionBridge.restrict(handle, restricted, blindness);
    }
  }
}
