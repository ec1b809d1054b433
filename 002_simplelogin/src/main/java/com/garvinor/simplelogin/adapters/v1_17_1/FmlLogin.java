/*
 * Connects the Forge server to the SimpleLogin core: loader events create and drop FmlPlayer
 * wrappers keyed by player UUID, and the core works through these wrappers to message, kick, check
 * permissions and restrict players. Static hooks read the shared volatile instance, so code with
 * no reference can ask whether a player is still blocked. While no instance or core exists,
 * blocked treats every ServerPlayer as unauthenticated and the command hooks cancel input. Chat
 * warnings and intercepted commands are queued onto the server thread, which looks the wrapper up
 * again and uses it only if it still holds the same online handle. start must run before join,
 * respawn or quit, because those call the core without a null check.
 */
package com.garvinor.simplelogin.adapters.v1_17_1;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.garvinor.simplelogin.ModrinthUpdateChecker;
import com.garvinor.simplelogin.Platform;
import com.garvinor.simplelogin.Player;
import com.garvinor.simplelogin.Sender;
import com.garvinor.simplelogin.SimpleLogin;

import java.util.Arrays;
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
   * Set by the constructor so the static hooks can reach the platform; volatile so a write on one
   * thread is visible to readers on others.
   */
  public static volatile FmlLogin instance;
  /**
   * ConcurrentHashMap lets the static hooks read entries without locking while join, quit and
   * respawn replace or remove them.
   */
  private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
  private MinecraftServer server;
  /**
   * Null before start and after stop, and every static hook checks it before using it.
   */
  private SimpleLogin core;

  /**
   * True only for a player who has a registered wrapper and is still blocked; unlike blocked, this
   * returns false when there is no instance.
   */
  public static boolean restrictedConnection(ServerPlayer player) {
    return instance != null && instance.players.containsKey(player.m_142081_()) && blocked(player);
  }

  /**
   * Non-player entities always pass. A ServerPlayer is blocked unless the core reports its UUID as
   * authenticated, so a missing instance or core blocks it.
   */
  public static boolean blocked(Entity entity) {
    if (!(entity instanceof ServerPlayer)) return false;
    FmlLogin mod = instance;
    return mod == null || mod.core == null || !mod.core.authenticated(entity.m_142081_());
  }

  public static boolean blockedChat(ServerPlayer player) {
    // The block-chat-before-login setting defaults to true; with no instance or core, a blocked
    // player is denied without reading it.
    boolean denied = blocked(player) && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
    FmlLogin mod = instance;
    // The warning runs later on the server thread and is sent only if the wrapper there still
    // holds this exact handle and is online, so a reconnect in between gets nothing.
    if (denied && mod != null && mod.core != null) mod.server.execute(() -> {
        FmlPlayer current = mod.players.get(player.m_142081_());
        if (current != null && current.handle == player && current.isOnline()) current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
    });
    return denied;
  }

  public FmlLogin() {
    instance = this;
  }

  /**
   * Builds the core in a SimpleLogin folder under the config directory and rethrows any failure
   * rather than leaving core null; the update check runs only after the core exists.
   */
  public void start(MinecraftServer s, java.nio.file.Path config, String loader) {
    server = s;
    try {
      core = new SimpleLogin(config.resolve("SimpleLogin"), this);
    } catch (Exception e) {
      throw new IllegalStateException("SimpleLogin failed closed during startup", e);
    }
    new ModrinthUpdateChecker(core.getLogger(), "1.17.0", s.m_7630_(), loader).check();
  }

  /**
   * The finally block clears core and the wrappers even when close throws, so the hooks fall back
   * to their no-core behaviour.
   */
  public void stop() {
    if (core != null) {
      try {
        core.close();
      } catch (Exception e) {
        throw new IllegalStateException("SimpleLogin database shutdown failed", e);
      } finally {
        core = null;
        players.clear();
      }
    }
  }

  public void tick() {
    if (core != null) core.tick();
  }

  /**
   * The wrapper is registered before the core sees the join, so findPlayer and the hooks can
   * resolve the player during core.join.
   */
  public void join(ServerPlayer handle) {
    FmlPlayer player = new FmlPlayer(handle);
    players.put(handle.m_142081_(), player);
    core.join(player);
  }

  /**
   * Ignores a quit unless the stored wrapper holds this same handle, so a stale quit cannot remove
   * a wrapper that a later join or respawn put in place. The core is told while the entry still
   * exists.
   */
  public void quit(ServerPlayer handle) {
    FmlPlayer current = players.get(handle.m_142081_());
    if (current != null && current.handle == handle) {
      core.quit(handle.m_142081_());
      players.remove(handle.m_142081_());
    }
  }

  /**
   * Replaces the wrapper with one around the handle from the respawn event and rebinds the core to
   * it, so later messages and restrictions reach that handle.
   */
  public void respawn(ServerPlayer handle) {
    FmlPlayer next = new FmlPlayer(handle);
    players.put(handle.m_142081_(), next);
    core.rebind(next);
  }

  /**
   * Each core command is registered in two forms: bare, which passes an empty argument string, and
   * with a greedy argument that takes the rest of the line, so "/login a b" passes "a b".
   */
  public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
    for (String command : SimpleLogin.COMMANDS)
      dispatcher.register(Commands.m_82127_(command).executes(ctx -> execute(ctx.getSource(), command, ""))
          .then(Commands.m_82129_("arguments", StringArgumentType.greedyString())
              .executes(ctx -> execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))));
  }

  /**
   * Players resolve to their wrapper and other sources to an anonymous Sender; a player with no
   * wrapper, or a missing core, makes this a no-op. It returns 1 either way.
   */
  private int execute(CommandSourceStack source, String command, String args) {
    Sender sender = source.m_81373_() instanceof ServerPlayer ? players.get(source.m_81373_().m_142081_()) : new Sender() {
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
    // An empty argument string becomes no arguments rather than one empty string, and "a b"
    // becomes [a, b].
    if (sender != null && core != null) core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
    return 1;
  }

  /**
   * The label is the first space-separated token, lowercased, so "Login x" gives "login"; only
   * core commands go on to interceptCommand, and others return false.
   */
  public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
    String label = raw.split(" ", -1)[0].toLowerCase(java.util.Locale.ROOT);
    return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
  }

  /**
   * Strips one leading slash, then lets the command through only if the core allows it; otherwise
   * it hands the command to interceptCommand and cancels it.
   */
  public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
    if (raw.startsWith("/")) raw = raw.substring(1);
    FmlLogin mod = instance;
    if (mod == null || mod.core == null) return true;
    if (mod.core.allowCommand(player.m_142081_(), raw)) return false;
    interceptCommand(player, raw);
    return true;
  }

  public static boolean interceptCommand(ServerPlayer player, String raw) {
    FmlLogin mod = instance;
    if (mod == null || mod.core == null) return true;
    // The -1 limit keeps trailing empty tokens, so "login pw " passes [pw, ""] as arguments.
    String[] parts = raw.split(" ", -1);
    String name = parts[0].toLowerCase(java.util.Locale.ROOT);
    boolean owned = SimpleLogin.COMMANDS.contains(name);
    // A command the core does not own and does allow passes through uncancelled; every other
    // command is cancelled below.
    if (!owned && mod.core.allowCommand(player.m_142081_(), raw)) return false;
    // Handled on the server thread; the original command is cancelled.
    mod.server.execute(() -> {
      FmlPlayer current = mod.players.get(player.m_142081_());
      if (current != null && current.handle == player && current.isOnline())
        if (!mod.core.allowCommand(player.m_142081_(), raw)) current.sendMessage(mod.core.getConfig().getString("message.must_login"));
        else if (owned) mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
    });
    return true;
  }

  @Override
  public Player findPlayer(UUID id) {
    return players.get(id);
  }

  /**
   * An exact case-insensitive match returns at once; otherwise the shortest name starting with the
   * text wins, so "al" picks Alan over Alice. The result is null if nothing matches.
   */
  @Override
  public Player findPlayer(String name) {
    FmlPlayer best = null;
    for (FmlPlayer player : players.values()) {
      if (player.getName().equalsIgnoreCase(name)) return player;
      if (player.getName().toLowerCase(java.util.Locale.ROOT).startsWith(name.toLowerCase(java.util.Locale.ROOT))
          && (best == null || player.getName().length() < best.getName().length())) best = player;
    }
    return best;
  }

  /**
   * Bound to a single ServerPlayer handle, which is why callers compare handle identity before
   * using a looked-up wrapper.
   */
  private final class FmlPlayer implements Player {
    final ServerPlayer handle;

    FmlPlayer(ServerPlayer handle) {
      this.handle = handle;
    }

    public UUID getUniqueId() {
      return handle.m_142081_();
    }

    public String getName() {
      return handle.m_7755_().getString();
    }

    public String ip() {
      return VersionBridge.address(handle) instanceof java.net.InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(handle).toString();
    }

    /**
     * Online only while the server lookup by UUID returns this very handle and
     * VersionBridge.connected holds, so a wrapper for a replaced handle counts as offline.
     */
    public boolean isOnline() {
      return server.m_6846_().m_11259_(getUniqueId()) == handle && VersionBridge.connected(handle);
    }

    public void sendMessage(String message) {
      VersionBridge.send(handle, message);
    }

    public void kickPlayer(String message) {
      handle.f_8906_.m_9942_(VersionBridge.text(message));
    }

    public boolean isOp() {
      return VersionBridge.op(handle.m_20203_());
    }

    public boolean hasPermission(String permission) {
      return VersionBridge.permission(handle.m_20203_(), permission);
    }

    public void restrict(boolean restricted, boolean blindness) {
      VersionBridge.restrict(handle, restricted, blindness);
    }
  }
}
