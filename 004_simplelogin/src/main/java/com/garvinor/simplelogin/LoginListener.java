/*
 * Keeps players locked out of the game until the plugin marks them as logged in, using the
 * plugin's loggedIn, loginAttempts and joinTimestamps maps keyed by player UUID. On join the
 * player's entries are reset, and a stored 2FA secret plus a valid session for the same IP logs
 * them in at once; otherwise they are blinded, frozen, reminded to log in or register on a timer,
 * and kicked after a timeout. Until then the event handlers cancel commands, movement, damage,
 * inventory use, block changes, item drops and chat. On quit the player's map entries are removed.
 */
package com.garvinor.simplelogin;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class LoginListener implements Listener {
    
    private final SimpleLogin plugin;

    public LoginListener(SimpleLogin plugin) {
        this.plugin = plugin;
    }
    public void handleLogin(Player player, String password){

    };
    public void handleRegisterStep1(Player player, String password) {};

    public void handleRegisterConfirm(Player player, String password) {};
    public void handle2FA(Player player, String code) {};
    @EventHandler
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (isLogged(player)) return;
        
        // The label is the first space-separated word, lowercased, so "/LOGIN secret" gives
        // "/login" and the two allowed commands match in any case.
        String label = event.getMessage().split(" ")[0].toLowerCase();
        
        // Only these two exact labels get through, so any other command, including other
        // spellings, is blocked.
        if (label.equals("/login") || label.equals("/register")) return;
        
        player.sendMessage(plugin.getConfig().getString("message.must_login"));
        event.setCancelled(true);
    }
    public void onCommand() {};

    @EventHandler
    public void onJoin(PlayerJoinEvent event){
        Player player = event.getPlayer();
        
        // All three maps are reset on every join, so state left from an earlier visit never
        // carries over.
        plugin.loggedIn.put(player.getUniqueId(), false);
        plugin.loginAttempts.put(player.getUniqueId(), 0);
        plugin.joinTimestamps.put(player.getUniqueId(), System.currentTimeMillis());
        // The IP is only used for the session check below, which ties a saved session to the
        // address it was made from.
        String ip = player.getAddress().getAddress().getHostAddress();

        // Auto-login needs both a stored 2FA secret and a valid session. The early return skips
        // blindness, the speed freeze, the reminders and the kick timer.
        boolean has2FA = plugin.getDatabase().getSecret(player.getUniqueId()) != null;
        if (has2FA && plugin.getSessionManager().hasValidSession(player.getUniqueId(), ip)) {
            plugin.loggedIn.put(player.getUniqueId(), true);
            player.sendMessage(plugin.getConfig().getString("message.2falogin_success"));
            return;
        }

        if (plugin.getConfig().getBoolean("enable-blindness-effect", true)) {
            // Integer.MAX_VALUE ticks lasts until it is removed in onMove. The two false flags
            // turn off the ambient look and the particles.
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        }
        
        // Freeze walking and flying speed
        player.setWalkSpeed(0f);
        player.setFlySpeed(0f);
        
        // Seconds become ticks at 20 per second, so the default of 3 gives a reminder every 60
        // ticks.
        long repeatTicks = plugin.getConfig().getLong("repeat-message-seconds", 3) * 20;
        new BukkitRunnable() {
            public void run() {
                // The task stops itself once the player leaves or logs in, so it never outlives
                // the login.
                if (!player.isOnline() || plugin.loggedIn.getOrDefault(player.getUniqueId(), false)) {
                    this.cancel();
                    return;
                }

                // A missing password hash means the player has no account yet, so they are told to
                // register rather than log in.
                if (plugin.getDatabase().getPasswordHash(player.getUniqueId()) == null) {
                    player.sendMessage(plugin.getConfig().getString("message.register"));
                } else {
                    player.sendMessage(plugin.getConfig().getString("message.login"));
                }
            }
        }.runTaskTimer(plugin, 0, repeatTicks); 

        // With the default of 300 seconds, the one-shot kick fires after 6000 ticks. The
        // multiplication uses 20L so it is done in long arithmetic.
        int timeout = plugin.getConfig().getInt("kick-timeout-seconds", 300);
        new BukkitRunnable() {
            public void run() {
                if (!plugin.loggedIn.getOrDefault(player.getUniqueId(), false)) {
                    player.kickPlayer(plugin.getConfig().getString("message.timeout").replace("%seconds%", String.valueOf(timeout)));
                }
            }
        }.runTaskLater(plugin, timeout * 20L);
    }

    private boolean isLogged(Player player) {
        // A missing entry counts as not logged in, which covers players whose entries were removed
        // on quit.
        return plugin.loggedIn.getOrDefault(player.getUniqueId(), false);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event){
        UUID uuid = event.getPlayer().getUniqueId();

        // Dropping the entries keeps the maps from growing with players who have left.
        plugin.loggedIn.remove(uuid);
        plugin.loginAttempts.remove(uuid);
        plugin.joinTimestamps.remove(uuid);
    }
    
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // Only players are protected. Damage to other entities passes through.
        if (event.getEntity() instanceof Player player) {
            if (!isLogged(player)) {
                event.setCancelled(true);
            }
        }
    }
    
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // Blindness and the speed freeze from onJoin are undone at the first move after login,
        // while the walk speed is still frozen, so effects and speeds from elsewhere are kept.
        if (!isLogged(player)) {
            // Only x, y and z are compared, so a player who is not logged in can still turn their
            // head, but any change of position is undone.
            if (!event.getFrom().toVector().equals(event.getTo().toVector())) {
                event.setTo(event.getFrom());
            }
        } else if (player.getWalkSpeed() == 0f) {
            // Restore walking and flying speed to defaults
            player.removePotionEffect(PotionEffectType.BLINDNESS);
            player.setWalkSpeed(0.2f);
            player.setFlySpeed(0.1f);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!isLogged((Player) event.getWhoClicked())) {
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!isLogged((Player) event.getPlayer())) {
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!isLogged(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!isLogged(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (!isLogged(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // When this option is false, players can chat before logging in. It is on by default.
        if (!plugin.getConfig().getBoolean("block-chat-before-login", true)) return;
        
        Player player = event.getPlayer();
        if (!isLogged(player)) {
            event.setCancelled(true);
            player.sendMessage(plugin.getConfig().getString("message.must_login_chat"));
        }
    }
}
