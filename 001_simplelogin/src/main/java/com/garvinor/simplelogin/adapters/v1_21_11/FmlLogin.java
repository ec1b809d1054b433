/*
 * Connects the SimpleLogin core to a NeoForge server. Loader lifecycle calls start, tick and stop
 * the core. Login, logout and respawn events keep a UUID-keyed map of player wrappers in step with
 * the live ServerPlayer objects. Static hooks read the single instance to decide whether a player
 * is blocked, may chat or may run a command, and every player counts as blocked while no core
 * runs. Work on intercepted commands is queued onto the server thread. There, the wrapper is
 * looked up again and compared by handle identity, so work for a player who has left or respawned
 * is dropped.
 */
package com.garvinor.simplelogin.adapters.v1_21_11;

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

@SuppressWarnings("deprecation")
public final class FmlLogin implements Platform {
 /**
  * Set by the constructor and read by every static hook; while it is null, every player counts as
  * blocked and every intercepted command is cancelled.
  */
 public static volatile FmlLogin instance;
 /**
  * Holds one wrapper per UUID, replaced on join and respawn, so comparing a wrapper's handle with
  * a given ServerPlayer tells whether that object is still the live one.
  */
 private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
 private MinecraftServer server;
 private SimpleLogin core;

 public FmlLogin() {
  FmlLogin.instance = this;
 }

 /** True for a tracked player who has not authenticated yet. */
 public static boolean restrictedConnection(ServerPlayer player) {
  // Unlike blocked, a player with no wrapper in the map, or any player while instance is null, is
  // not restricted here.
  return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player);
 }

 /** Players are blocked until authenticated; without a running core every player is blocked. */
 public static boolean blocked(Entity entity) {
  if (!(entity instanceof ServerPlayer)) return false;
  FmlLogin mod = FmlLogin.instance;
  return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID());
 }

 /** Honors the block-chat-before-login config and tells the player on the server thread. */
 public static boolean blockedChat(ServerPlayer player) {
  // Without a core the config cannot be read, so chat is denied for every blocked player;
  // otherwise the flag defaults to true when unset.
  boolean denied = blocked(player) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
  FmlLogin mod = FmlLogin.instance;
  // The notice is sent later on the server thread and only when a core exists; the wrapper is
  // fetched again there because the player may have quit or respawned in between.
  if (denied && mod != null && mod.core != null) mod.server.execute(() -> {
   FmlPlayer current = mod.players.get(player.getUUID());
   if (current != null && current.handle == player && current.isOnline())
    current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
  });
  return denied;
 }

 public void start(MinecraftServer server, Path config, String loader) {
  this.server = server;
  // Data lives in a SimpleLogin folder under the given config directory; a failure is rethrown
  // instead of leaving core null.
  try { core = new SimpleLogin(config.resolve("SimpleLogin"), this); }
  catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
  new ModrinthUpdateChecker(core.getLogger(), "1.17.0", server.getServerVersion(), loader).check();
 }
 public void stop() {
  // The finally block drops the core and all wrappers even when close throws, so later hooks see
  // no core.
  if (core != null) try { core.close(); } catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); } finally { core = null; players.clear(); }
 }
 /**
  * Ticks before start or after stop are ignored.
  */
 public void tick() { if (core != null) core.tick(); }
 public void join(ServerPlayer handle) {
  // The wrapper goes into the map before core.join, so lookups made during the join already find
  // it.
  FmlPlayer player = new FmlPlayer(handle); players.put(handle.getUUID(), player); core.join(player);
 }
 public void quit(ServerPlayer handle) {
  FmlPlayer current = players.get(handle.getUUID());
  // A logout for a handle that is no longer the tracked one is ignored, so a stale event cannot
  // remove the current wrapper.
  if (current != null && current.handle == handle) { core.quit(handle.getUUID()); players.remove(handle.getUUID()); }
 }
 public void respawn(ServerPlayer handle) {
  // Respawning yields a new ServerPlayer object, so a fresh wrapper replaces the old one and the
  // core is rebound to it.
  FmlPlayer next = new FmlPlayer(handle); players.put(handle.getUUID(), next); core.rebind(next);
 }

 public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
  for (String command : SimpleLogin.COMMANDS) {
   // Each command is registered bare and with a greedy argument string, so "/login" reaches
   // execute with "" and "/login a b" with "a b".
   dispatcher.register(Commands.literal(command).executes(ctx -> execute(ctx.getSource(), command, "")).then(Commands.argument("arguments", StringArgumentType.greedyString()).executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
  }
 }
 private int execute(CommandSourceStack source, String command, String args) {
  // A player source uses its tracked wrapper, and an untracked player gets null so nothing runs;
  // any other source, such as the console, gets a Sender that answers through VersionBridge.
  Sender sender = source.getEntity() instanceof ServerPlayer ? players.get(source.getEntity().getUUID()) : new Sender() {
   public void sendMessage(String message) { VersionBridge.send(source, message); }
   public boolean isOp() { return VersionBridge.op(source); }
   public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
  };
  // Arguments are split on single spaces, so "a  b" gives "a", "", "b"; the result is 1 whether or
  // not the core ran.
  if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
  return 1;
 }

 /** Intercepts only the plugin's own commands. */
 public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
  // Only the first space-separated token, lowercased, is compared, so "LOGIN pw" matches "login".
  String label = raw.split(" ", -1)[0].toLowerCase(java.util.Locale.ROOT);
  return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
 }

 /** The core allowlist decides which commands pass; everything else is rejected. */
 public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
  // A leading slash is dropped so "/spawn" and "spawn" are checked alike.
  if (raw.startsWith("/")) raw = raw.substring(1);
  FmlLogin mod = FmlLogin.instance;
  if (mod == null || mod.core == null) return true;
  if (mod.core.allowCommand(player.getUUID(), raw)) return false;
  // Called to queue the rechecked must-login notice; its result is not needed since the command is
  // rejected either way.
  interceptCommand(player, raw);
  return true;
 }

 /** Cancels before native dispatch and queues authentication work on the server thread. */
 public static boolean interceptCommand(ServerPlayer player, String raw) {
  FmlLogin mod = FmlLogin.instance;
  if (mod == null || mod.core == null) return true;
  // A limit of -1 keeps trailing empty tokens, so "login pw " yields "login", "pw", "".
  String[] parts = raw.split(" ", -1);
  String name = parts[0].toLowerCase(java.util.Locale.ROOT);
  boolean owned = SimpleLogin.COMMANDS.contains(name);
  // Only commands the core does not own can go on to native dispatch; owned ones are always
  // cancelled and run by the core instead.
  if (!owned && mod.core.allowCommand(player.getUUID(), raw)) return false;
  mod.server.execute(() -> {
   FmlPlayer current = mod.players.get(player.getUUID());
   // Drops the task if the player left or respawned after the command was cancelled.
   if (current == null || current.handle != player || !current.isOnline()) return;
   // Permission is checked again on the server thread; an allowed command that is not owned does
   // nothing here, as it was already cancelled.
   if (!mod.core.allowCommand(player.getUUID(), raw)) {
    current.sendMessage(mod.core.getConfig().getString("message.must_login"));
   } else if (owned) {
    mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
   }
  });
  return true;
 }

 public Player findPlayer(UUID id) { return players.get(id); }
 public Player findPlayer(String name) {
  FmlPlayer best = null;
  for (FmlPlayer player : players.values()) {
   // An exact case-insensitive match wins at once.
   if (player.getName().equalsIgnoreCase(name)) return player;
   // Otherwise the shortest name starting with the query is kept, so "al" picks "Alex" over
   // "Alexander"; equal lengths keep whichever the map yields first, and an empty query matches
   // every name.
   if (player.getName().toLowerCase(java.util.Locale.ROOT).startsWith(name.toLowerCase(java.util.Locale.ROOT)) && (best == null || player.getName().length() < best.getName().length())) best = player;
  }
  return best;
 }

 /**
  * Wraps one ServerPlayer; as an inner class it reads the enclosing server for isOnline.
  */
 private final class FmlPlayer implements Player {
  final ServerPlayer handle;
  FmlPlayer(ServerPlayer handle) { this.handle = handle; }
  public UUID getUniqueId() { return handle.getUUID(); }
  public String getName() { return handle.getName().getString(); }
  /**
   * The host of an InetSocketAddress; any other address, such as the in-memory one of an
   * integrated server's host, as its text.
   */
  public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
  /**
   * Online only while the player list still maps the UUID to this very handle and its network
   * connection is open.
   */
  public boolean isOnline() { return server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle); }
  public void sendMessage(String message) { VersionBridge.send(handle, message); }
  public void kickPlayer(String message) { handle.connection.disconnect(VersionBridge.text(message)); }
  /**
   * Both permission checks build a fresh command source from the player.
   */
  public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); }
  public boolean hasPermission(String permission) { return VersionBridge.permission(handle.createCommandSourceStack(), permission); }
  public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
 }
}
