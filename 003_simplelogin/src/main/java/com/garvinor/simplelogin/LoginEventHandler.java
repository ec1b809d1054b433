package com.garvinor.simplelogin;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2709;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3326;
import net.minecraft.class_3327;
import net.minecraft.server.MinecraftServer;

public class LoginEventHandler {

    private final SimpleLoginMod mod;

    public LoginEventHandler(SimpleLoginMod mod) {
        this.mod = mod;
    }

    // Event: Player joins
    public void onPlayerJoin(class_3222 player, class_3244 handler, MinecraftServer server) {
        UUID uuid = player.method_5667();

        mod.loggedIn.put(uuid, false);
        mod.loginAttempts.put(uuid, 0);
        mod.joinTimestamps.put(uuid, System.currentTimeMillis());
        mod.joinLocations.put(uuid, player.method_19538());

        // Store op status and gamemode only if not already stored
        if (!mod.originalWasOp.containsKey(uuid)) {
            // Captured once per connection before login. Disconnect gives op and game mode back
            // and clears both maps, so a rejoin reads them fresh.
            boolean isOp = server.method_3760().method_14569(player.method_7334());
            mod.originalWasOp.put(uuid, isOp);
            mod.originalGameMode.put(uuid, player.field_13974.method_14257());
        }

        // Unboxing cannot fail here because the block above always fills both maps together.
        boolean originalOp = mod.originalWasOp.get(uuid);
        class_1934 originalGamemode = mod.originalGameMode.get(uuid);

        mod.wasOp.put(uuid, originalOp);
        mod.lastGameMode.put(uuid, originalGamemode);

        // Revoke op if needed
        if (server.method_3760().method_14569(player.method_7334())) {
            class_3326 opList = server.method_3760().method_14603();
            class_3327 entry = opList.method_14640(player.method_7334());
            if (entry != null) opList.method_14638(entry);
        }

        // Set player to adventure mode
        player.method_7336(class_1934.field_9216);

        // Apply blindness effect before login
        if (mod.getConfigManager().isBlindnessEnabled()) {
            player.method_6092(new class_1293(class_1294.field_5919, 999999, 1, false, false));
        }

        // Freeze movement and block world editing
        player.method_31549().method_7250(0.0F); // No walk speed
        player.method_31549().method_7248(0.0F); // No fly speed
        player.method_31549().field_7476 = false; // Cannot modify the world
        player.method_7355(); // Send updated abilities
    }

    // Event: Player disconnects
    public void onPlayerDisconnect(class_3222 player, MinecraftServer server) {
        UUID uuid = player.method_5667();
        // Op and game mode taken at join are given back when the player leaves, so a stop or
        // restart before login, which forgets the maps, loses neither.
        if (mod.originalWasOp.getOrDefault(uuid, false)) server.method_3760().method_14582(player.method_7334());
        class_1934 original = mod.originalGameMode.remove(uuid);
        if (original != null) player.method_7336(original);
        mod.originalWasOp.remove(uuid);
        mod.loggedIn.remove(uuid);
        mod.loginAttempts.remove(uuid);
        mod.joinTimestamps.remove(uuid);
        mod.joinLocations.remove(uuid);
        mod.wasOp.remove(uuid);
        mod.lastMessageSent.remove(uuid);
        mod.lastGameMode.remove(uuid);
    }

    // Event: Successful login
    public void onSuccessfulLogin(class_3222 player) {
        UUID uuid = player.method_5667();

        // Restore op status if the player was originally op
        if (mod.originalWasOp.getOrDefault(uuid, false)) {
            mod.getServer().method_3760().method_14582(player.method_7334());
        }

        player.method_6016(class_1294.field_5919);

        // Restore normal walk/fly speed and world editing
        player.method_31549().method_7250(0.1F);
        player.method_31549().method_7248(0.05F);
        player.method_31549().field_7476 = true;
        player.method_7355();

        // Restore original gamemode if available
        class_1934 original = mod.originalGameMode.get(uuid);
        if (original != null) {
            player.method_7336(original);
        }

        // Clear the original values
        mod.originalWasOp.remove(uuid);
        mod.originalGameMode.remove(uuid);

        // The entry stays true until disconnect, so the tick loop skips this player.
        mod.loggedIn.put(uuid, true);
        mod.loginAttempts.remove(uuid);
        mod.joinTimestamps.remove(uuid);
        mod.joinLocations.remove(uuid);
        mod.lastMessageSent.remove(uuid);
        mod.wasOp.remove(uuid);
        mod.lastGameMode.remove(uuid);
    }

    // Event: Entity damage
    public boolean onEntityDamage(class_1309 entity, class_1282 source, float amount) {
        // Entities that are not this player type always take damage.
        if (entity instanceof class_3222) {
            class_3222 player = (class_3222) entity;
            return mod.loggedIn.getOrDefault(player.method_5667(), false); // Only allow damage if logged in
        }
        return true;
    }

    // Called every server tick
    public void onServerTick() {
        long now = System.currentTimeMillis();
        // Multiplying by a long keeps large second counts from overflowing int, e.g. 60 s gives
        // 60000 ms.
        long timeoutMs = mod.getConfigManager().getKickTimeoutSeconds() * 1000L;
        long repeatMs = mod.getConfigManager().getRepeatMessageSeconds() * 1000L;
        MinecraftServer server = mod.getServer();

        for (class_3222 player : server.method_3760().method_14571()) {
            UUID uuid = player.method_5667();
            // Players with no loggedIn entry count as not logged in.
            if (mod.loggedIn.getOrDefault(uuid, false)) continue;

            // Freeze player at join location
            Long joinTime = mod.joinTimestamps.get(uuid);
            class_243 joinLoc = mod.joinLocations.get(uuid);
            if (joinLoc != null && player.method_19538().method_1025(joinLoc) > 0.01) {
                player.method_48105(player.method_51469(), 
                    joinLoc.field_1352, joinLoc.field_1351, joinLoc.field_1350, 
                    EnumSet.noneOf(class_2709.class), player.method_36454(), player.method_36455(), false);
            }

            // Past the timeout this branch runs on every tick until the player leaves, since the
            // timestamp is cleared only on disconnect or login.
            if (joinTime != null) {
                if (now - joinTime > timeoutMs) {
                    player.field_13987.method_52396(class_2561.method_43470(mod.getConfigManager().getMessage("timeout", "§cLogin timed out.")));
                } else {
                    Long lastSent = mod.lastMessageSent.get(uuid);
                    // With no entry the first prompt goes out on the first tick; a repeatMs of 0
                    // repeats it every tick. The database is queried only when a prompt is due.
                    if (lastSent == null || now - lastSent >= repeatMs) {
                        String hash = mod.getDatabase().getPasswordHash(uuid);
                        String msg = (hash == null)
                            ? mod.getConfigManager().getMessage("register", "§ePlease register!")
                            : mod.getConfigManager().getMessage("login", "§ePlease login!");
                        player.method_7353(class_2561.method_43470(msg), false);
                        mod.lastMessageSent.put(uuid, now);
                    }
                }
            }
        }
    }

    public boolean isLoggedIn(class_3222 player) {
        return mod.loggedIn.getOrDefault(player.method_5667(), false);
    }
}
