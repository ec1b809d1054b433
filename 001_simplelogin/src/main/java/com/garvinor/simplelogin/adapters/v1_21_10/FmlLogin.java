/*
 * Connects the shared SimpleLogin core to a NeoForge server. It keeps one wrapper per tracked
 * player, keyed by UUID, and forwards start, stop, tick, join, quit, respawn and command events
 * into the core. It also offers static checks that hook code calls to decide whether a player's
 * chat or commands must be stopped. The constructor publishes the live adapter through the
 * volatile static field, and the core exists only between start and stop. While there is no
 * adapter or core, blocked and the command checks fail closed. Deferred work runs on the server
 * thread, and each task first confirms the stored wrapper still holds the same online handle.
 */
package com.garvinor.simplelogin.adapters.v1_21_10;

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
  public static volatile FmlLogin instance;
  /**
   * A respawn replaces the wrapper for the same UUID, so code compares handle identity before
   * acting on an entry.
   */
  private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
  private MinecraftServer server;
  private SimpleLogin core;
  /**
   * True only for players registered through join or respawn who are still unauthenticated; an
   * untracked player gives false even when blocked.
   */
  public static boolean restrictedConnection(ServerPlayer player) {
    return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player);
  }
  /**
   * Non-player entities are never blocked. A player counts as blocked with no adapter or core
   * (before start, after stop) and otherwise until the core reports them authenticated.
   */
  public static boolean blocked(Entity entity) {
    if (!(entity instanceof ServerPlayer)) return false;
    FmlLogin mod = instance;
    return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID());
  }
  public static boolean blockedChat(ServerPlayer player) {
    // Without a core, the config cannot be read, so the result falls back to blocked alone;
    // otherwise the config flag defaults to true.
    boolean denied = blocked(player) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
    FmlLogin mod = instance;
    // The notice is only queued here and is sent later on the server thread, while the returned
    // verdict is immediate.
    if (denied && mod != null && mod.core != null) mod.server.execute(() -> {
      FmlPlayer current = mod.players.get(player.getUUID());
      // Skips the notice if the player quit or respawned into a new handle before the task ran.
      if (current != null && current.handle == player && current.isOnline())
        current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
    });
    return denied;
  }
  public FmlLogin() { instance = this; }
  public void start(MinecraftServer minecraftServer, Path config, String loader) {
    server = minecraftServer;
    // Any failure building the core is rethrown so startup fails instead of running without login
    // checks; core state lives in a SimpleLogin folder under the given config path.
    try { core = new SimpleLogin(config.resolve("SimpleLogin"), this); }
    catch (Exception e) { throw new IllegalStateException("SimpleLogin failed closed during startup", e); }
    new ModrinthUpdateChecker(core.getLogger(), "1.17.0", minecraftServer.getServerVersion(), loader).check();
  }

  public void stop() {
    if (core != null) {
      // The finally block drops the core and all wrappers even if close throws, so the static
      // checks fall back to blocking while the exception still propagates.
      try { core.close(); }
      catch (Exception e) { throw new IllegalStateException("SimpleLogin database shutdown failed", e); }
      finally { core = null; players.clear(); }
    }
  }
  public void tick() { if (core != null) core.tick(); }
  public void join(ServerPlayer handle) {
    // Needs start to have run, since core is used unguarded; the wrapper is stored first so
    // findPlayer already returns it while core.join runs.
    FmlPlayer player = new FmlPlayer(handle); players.put(handle.getUUID(), player); core.join(player);
  }
  public void quit(ServerPlayer handle) {
    FmlPlayer current = players.get(handle.getUUID());
    // A logout from a handle that has already been replaced leaves the newer wrapper and the core
    // session alone.
    if (current != null && current.handle == handle) { core.quit(handle.getUUID()); players.remove(handle.getUUID());
    }
  }
  public void respawn(ServerPlayer handle) {
    // The new entity gets a fresh wrapper and the core is rebound to it, so later handle checks
    // match the live player.
    FmlPlayer next = new FmlPlayer(handle);
    players.put(handle.getUUID(), next);
    core.rebind(next);
  }

  public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
    // Each command gets a bare form with empty arguments and a form whose greedy argument captures
    // the rest of the line.
    for (String command : SimpleLogin.COMMANDS) dispatcher.register(
        Commands.literal(command)
            .executes(ctx -> execute(ctx.getSource(), command, ""))
            .then(Commands.argument("arguments", StringArgumentType.greedyString()).executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
  }

  private int execute(CommandSourceStack source, String command, String args) {
    // A player source that is not tracked yields null, and the command is silently dropped;
    // non-player sources get a sender backed by the command source.
    Sender sender = source.getEntity() instanceof ServerPlayer ? players.get(source.getEntity().getUUID()) : new Sender() {
      @Override public void sendMessage(String message) { VersionBridge.send(source, message); }
      @Override public boolean isOp() { return VersionBridge.op(source); }
      @Override public boolean hasPermission(String permission) { return VersionBridge.permission(source, permission); }
    };
    // Splitting on single spaces drops trailing empties but keeps inner ones: "a  b" gives ["a",
    // "", "b"]. The return is 1 whatever happens.
    if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
    return 1;
  }

  public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
    // Only the first token, lowercased, decides whether the line names one of the core's commands.
    String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
    return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
  }

  /**
   * A true return means the caller should reject the command. Allowed commands pass; any other is
   * rejected and handed to interceptCommand for a message or deferred run.
   */
  public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
    if (raw.startsWith("/")) raw = raw.substring(1);
    FmlLogin mod = instance;
    if (mod == null || mod.core == null) return true;
    if (mod.core.allowCommand(player.getUUID(), raw)) return false;
    interceptCommand(player, raw);
    return true;
  }

  public static boolean interceptCommand(ServerPlayer player, String raw) {
    FmlLogin mod = instance;
    if (mod == null || mod.core == null) return true;
    // The -1 limit keeps trailing empties, so "login pw " gives ["login", "pw", ""].
    String[] parts = raw.split(" ", -1);
    String name = parts[0].toLowerCase(Locale.ROOT);
    boolean owned = SimpleLogin.COMMANDS.contains(name);
    // The core's own commands are always taken over; other commands pass through only if the core
    // allows them now.
    if (!owned && mod.core.allowCommand(player.getUUID(), raw)) return false;
    mod.server.execute(() -> {
      FmlPlayer current = mod.players.get(player.getUUID());
      if (current == null || current.handle != player || !current.isOnline()) return;
      // Permission is checked again when the task runs, because login state may have changed since
      // the command was typed.
      if (!mod.core.allowCommand(player.getUUID(), raw)) current.sendMessage(mod.core.getConfig().getString("message.must_login"));
      else if (owned) mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
    });
    return true;
  }

  @Override public Player findPlayer(UUID id) { return players.get(id); }
  /**
   * An exact case-insensitive match returns at once; otherwise the shortest name with the given
   * prefix wins. For "ste" among Steve and Stefan, Steve (5 letters) beats Stefan (6). Equal
   * lengths keep whichever the unordered map yields first, no match gives null, and an empty name
   * matches everyone.
   */
  @Override public Player findPlayer(String name) {
    FmlPlayer best = null;
    for (FmlPlayer player : players.values()) {
      if (player.getName().equalsIgnoreCase(name)) return player;
      if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
          && (best == null || player.getName().length() < best.getName().length())) best = player;
    }
    return best;
  }

  private final class FmlPlayer implements Player {
    final ServerPlayer handle; FmlPlayer(ServerPlayer handle) { this.handle = handle; }
    @Override public UUID getUniqueId() { return handle.getUUID(); }
    @Override public String getName() { return handle.getName().getString(); }
    /**
     * The host of an InetSocketAddress; any other address, such as the in-memory one of an
     * integrated server's host, as its text.
     */
    @Override public String ip() { return VersionBridge.address(handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString(); }
    /**
     * Online means the server's player list maps this UUID to this exact handle and the connection
     * is open, so a wrapper left over from before a respawn reports offline.
     */
    @Override public boolean isOnline() { return FmlLogin.this.server.getPlayerList().getPlayer(getUniqueId()) == handle && VersionBridge.connected(handle); }
    @Override public void sendMessage(String message) { VersionBridge.send(handle, message); }
    @Override public void kickPlayer(String message) { handle.connection.disconnect(VersionBridge.text(message)); }
    /**
     * Operator here means command permission level 1 or higher.
     */
    @Override public boolean isOp() { return VersionBridge.op(handle.createCommandSourceStack()); }
    @Override public boolean hasPermission(String permission) { return VersionBridge.permission(handle.createCommandSourceStack(), permission); }
    @Override public void restrict(boolean restricted, boolean blindness) { VersionBridge.restrict(handle, restricted, blindness); }
  }
}
