/*
 * Connects the SimpleLogin core to a NeoForge Minecraft server. It keeps a map from each player's
 * UUID to a wrapper around that player's current ServerPlayer object. It forwards the server's
 * start, tick, join, respawn, quit and stop events to the core. Static checks, called from hooks,
 * block chat, commands and gameplay until the core reports the player as authenticated. Replies
 * that come out of those checks are posted to the server thread, and each one first re-checks that
 * the stored wrapper still holds the same ServerPlayer and is online.
 */
package com.garvinor.simplelogin.adapters.v1_21_6;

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
    * Set by the constructor and read by the static hooks; volatile so every thread reading it sees
    * the latest assignment.
    */
   public static volatile FmlLogin instance;
   /**
    * A ConcurrentHashMap because the static hooks read it; respawn replaces the entry, so the
    * callbacks compare handle identity to spot a player object that is no longer current.
    */
   private final Map<UUID, FmlPlayer> players = new ConcurrentHashMap<>();
   private MinecraftServer server;
   private SimpleLogin core;

   /**
    * Unlike blocked, a player with no wrapper in the map (not yet joined, or already quit) is
    * never restricted here.
    */
   public static boolean restrictedConnection(ServerPlayer player) {
      return instance != null && instance.players.containsKey(player.getUUID()) && blocked(player);
   }

   /**
    * Non-player entities always pass; a missing instance or core counts as blocked.
    */
   public static boolean blocked(Entity entity) {
      if (!(entity instanceof ServerPlayer)) {
         return false;
      } else {
         FmlLogin mod = instance;
         return mod == null || mod.core == null || !mod.core.authenticated(entity.getUUID());
      }
   }

   /**
    * Chat is denied for an unauthenticated player unless the config sets block-chat-before-login
    * to false (it defaults to true); with no core, denial follows blocked alone.
    */
   public static boolean blockedChat(ServerPlayer player) {
      boolean denied = blocked(player)
         && (instance == null || instance.core == null || instance.core.getConfig().getBoolean("block-chat-before-login", true));
      FmlLogin mod = instance;
      if (denied && mod != null && mod.core != null) {
         mod.server.execute(() -> {
            FmlLogin.FmlPlayer current = mod.players.get(player.getUUID());
            // The task runs after this method returns, so it re-reads the map to avoid messaging a
            // player who quit or respawned in the meantime.
            if (current != null && current.handle == player && current.isOnline()) {
               current.sendMessage(mod.core.getConfig().getString("message.must_login_chat"));
            }
         });
      }

      return denied;
   }

   /**
    * Every construction overwrites the static instance, so the last one created is the one the
    * hooks use.
    */
   public FmlLogin() {
      instance = this;
   }

   /**
    * Throws if the core cannot be created, so the server does not start without login checks;
    * join, quit and respawn rely on core being set here first.
    */
   public void start(MinecraftServer s, Path config, String loader) {
      this.server = s;

      try {
         this.core = new SimpleLogin(config.resolve("SimpleLogin"), this);
      } catch (Exception e) {
         throw new IllegalStateException("SimpleLogin failed closed during startup", e);
      }

      new ModrinthUpdateChecker(this.core.getLogger(), "1.17.0", s.getServerVersion(), loader).check();
   }

   public void stop() {
      if (this.core != null) {
         try {
            this.core.close();
         } catch (Exception e) {
            throw new IllegalStateException("SimpleLogin database shutdown failed", e);
         } finally {
            this.core = null;
            this.players.clear();
         }
      }
   }

   public void tick() {
      if (this.core != null) {
         this.core.tick();
      }
   }

   /**
    * Replaces any earlier wrapper stored for the same UUID.
    */
   public void join(ServerPlayer handle) {
      FmlLogin.FmlPlayer player = new FmlLogin.FmlPlayer(handle);
      this.players.put(handle.getUUID(), player);
      this.core.join(player);
   }

   public void quit(ServerPlayer handle) {
      FmlLogin.FmlPlayer current = this.players.get(handle.getUUID());
      // A logout for a ServerPlayer object that is no longer the stored one is ignored; the core
      // is told before the entry is removed.
      if (current != null && current.handle == handle) {
         this.core.quit(handle.getUUID());
         this.players.remove(handle.getUUID());
      }
   }

   /**
    * The event may carry a different ServerPlayer object, so the wrapper is replaced and the core
    * is given the new one through rebind instead of join.
    */
   public void respawn(ServerPlayer handle) {
      FmlLogin.FmlPlayer next = new FmlLogin.FmlPlayer(handle);
      this.players.put(handle.getUUID(), next);
      this.core.rebind(next);
   }

   public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
      for(String command : SimpleLogin.COMMANDS) {
         // Each command is registered twice: on its own with an empty argument string, and with
         // one greedy argument holding the rest of the line.
         dispatcher.register(
            Commands.literal(command).executes(ctx -> this.execute(ctx.getSource(), command, ""))
               .then(
                  Commands.argument("arguments", StringArgumentType.greedyString())
                     .executes(ctx -> this.execute(ctx.getSource(), command, StringArgumentType.getString(ctx, "arguments")))
               )
         );
      }
   }

   private int execute(CommandSourceStack source, String command, String args) {
      // A player source uses its stored wrapper, so a player without one runs nothing; any other
      // source, such as the console, gets a Sender built over the source.
      Sender sender = source.getEntity() instanceof ServerPlayer ? this.players.get(source.getEntity().getUUID()) : new Sender() {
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
      if (sender != null && this.core != null) {
         // The arguments are split on single spaces: "old new" gives ["old","new"], "a  b" gives
         // ["a","","b"], and an empty string gives an empty array rather than [""].
         this.core.execute(sender, command, args.isEmpty() ? new String[0] : args.split(" "));
      }

      // Brigadier always gets 1, whatever the core did.
      return 1;
   }

   public static boolean interceptPrivateCommand(ServerPlayer player, String raw) {
      String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
      // Only the first token is compared, case-insensitively; "Login pw" gives the label "login",
      // and labels outside SimpleLogin.COMMANDS return false so the command passes through.
      return SimpleLogin.COMMANDS.contains(label) && interceptCommand(player, raw);
   }

   public static boolean rejectGameplayCommand(ServerPlayer player, String raw) {
      // Strips one leading slash; the command is rejected unless the core allows it, and it is
      // also rejected when there is no core.
      if (raw.startsWith("/")) {
         raw = raw.substring(1);
      }

      FmlLogin mod = instance;
      if (mod != null && mod.core != null) {
         if (mod.core.allowCommand(player.getUUID(), raw)) {
            return false;
         } else {
            interceptCommand(player, raw);
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * A return of true means the caller must drop the command. Allowed commands that SimpleLogin
    * does not own return false at once. Owned commands are always dropped and rerun through the
    * core. The -1 limit keeps trailing empty parts: "login pw " gives ["login","pw",""].
    */
   public static boolean interceptCommand(ServerPlayer player, String raw) {
      FmlLogin mod = instance;
      if (mod != null && mod.core != null) {
         String[] parts = raw.split(" ", -1);
         String name = parts[0].toLowerCase(Locale.ROOT);
         boolean owned = SimpleLogin.COMMANDS.contains(name);
         if (!owned && mod.core.allowCommand(player.getUUID(), raw)) {
            return false;
         } else {
            // Handled on the server thread; the original command is always swallowed
            mod.server.execute(() -> {
               FmlLogin.FmlPlayer current = mod.players.get(player.getUUID());
               if (current != null && current.handle == player && current.isOnline()) {
                  // Asked again inside the task, because the player's state may have changed
                  // before it runs.
                  if (!mod.core.allowCommand(player.getUUID(), raw)) {
                     current.sendMessage(mod.core.getConfig().getString("message.must_login"));
                  } else if (owned) {
                     mod.core.execute(current, name, parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[0]);
                  }
               }
            });
            return true;
         }
      } else {
         return true;
      }
   }

   @Override
   public Player findPlayer(UUID id) {
      return this.players.get(id);
   }

   @Override
   public Player findPlayer(String name) {
      // An exact case-insensitive match returns at once; otherwise the shortest name with the
      // given prefix wins, so "ste" picks "Steve" over "Stephanie". Ties follow the map's
      // iteration order.
      FmlLogin.FmlPlayer best = null;

      for(FmlLogin.FmlPlayer player : this.players.values()) {
         if (player.getName().equalsIgnoreCase(name)) {
            return player;
         }

         if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))
            && (best == null || player.getName().length() < best.getName().length())) {
            best = player;
         }
      }

      return best;
   }

   /**
    * Not static, so isOnline can reach the outer server; each instance wraps one ServerPlayer
    * object.
    */
   private final class FmlPlayer implements Player {
      final ServerPlayer handle;

      FmlPlayer(ServerPlayer handle) {
         this.handle = handle;
      }

      @Override
      public UUID getUniqueId() {
         return this.handle.getUUID();
      }

      @Override
      public String getName() {
         return this.handle.getName().getString();
      }

      @Override
      public String ip() {
         // An internet address gives the host address without the port; any other address type
         // falls back to its toString.
         return VersionBridge.address(this.handle) instanceof InetSocketAddress inet ? inet.getAddress().getHostAddress() : VersionBridge.address(this.handle).toString();
      }

      @Override
      public boolean isOnline() {
         // Online only while the player list maps the UUID to this exact object and its connection
         // is still open, so a wrapper left over from before a respawn reads as offline.
         return FmlLogin.this.server.getPlayerList().getPlayer(this.getUniqueId()) == this.handle && VersionBridge.connected(this.handle);
      }

      @Override
      public void sendMessage(String message) {
         VersionBridge.send(this.handle, message);
      }

      @Override
      public void kickPlayer(String message) {
         // The reason text goes through the same § code parsing as chat messages.
         this.handle.connection.disconnect(VersionBridge.text(message));
      }

      @Override
      public boolean isOp() {
         return VersionBridge.op(this.handle.createCommandSourceStack());
      }

      @Override
      public boolean hasPermission(String permission) {
         return VersionBridge.permission(this.handle.createCommandSourceStack(), permission);
      }

      @Override
      public void restrict(boolean restricted, boolean blindness) {
         VersionBridge.restrict(this.handle, restricted, blindness);
      }
   }
}
