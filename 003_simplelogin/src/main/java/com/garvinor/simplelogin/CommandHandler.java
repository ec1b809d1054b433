/*
 * Registers five Brigadier commands and runs each one against the mod's shared state, which is the
 * loggedIn and loginAttempts maps and the password database reached through SimpleLoginMod. The
 * player commands (login, register, delacc) look up the caller's stored hash by UUID and check or
 * write it with PasswordHasher. On success they update loggedIn, and login and register also call
 * the event handler's onSuccessfulLogin. The admin commands changepass and slreload first pass
 * through hasAdminPermission, which falls back to a reflective scan of the op list. Each handler
 * returns 1 when it acts and 0 when it refuses, as the Brigadier command result.
 */
package com.garvinor.simplelogin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.sql.SQLException;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3326;
import net.minecraft.server.MinecraftServer;

public class CommandHandler {
    /**
     * The owning mod, which supplies the database, config manager, event handler and the per-UUID
     * state maps that these commands read and change.
     */
    private final SimpleLoginMod mod;

    public CommandHandler(SimpleLoginMod mod) {
        this.mod = mod;
    }

    /**
     * StringArgumentType.word() takes a single unquoted token, so each password argument ends at
     * the first space and a password containing spaces cannot be entered.
     */
    public void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("login")
            .then(class_2170.method_9244("password", StringArgumentType.word())
                .executes(this::executeLogin)));

        dispatcher.register(class_2170.method_9247("register")
            .then(class_2170.method_9244("password1", StringArgumentType.word())
                .then(class_2170.method_9244("password2", StringArgumentType.word())
                    .executes(this::executeRegister))));

        dispatcher.register(class_2170.method_9247("delacc")
            .executes(this::executeDelacc));

        dispatcher.register(class_2170.method_9247("changepass")
            .then(class_2170.method_9244("player", class_2186.method_9305())
                .then(class_2170.method_9244("newpass", StringArgumentType.word())
                    .executes(this::executeChangepass))));

        dispatcher.register(class_2170.method_9247("slreload")
            .executes(this::executeReload));
    }

    /**
     * Checks run in a fixed order: the player must be registered, must not already be logged in,
     * and only then is the password compared.
     */
    private int executeLogin(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        UUID uuid = player.method_5667();
        String password = StringArgumentType.getString(context, "password");

        String hash = mod.getDatabase().getPasswordHash(uuid);
        
        if (hash == null) {
            player.method_64398(class_2561.method_43470("§cYou are not registered."));
            return 0;
        }

        // getOrDefault with false makes a UUID that was never put in the map count as logged out.
        if (Boolean.TRUE.equals(mod.loggedIn.getOrDefault(uuid, false))) {
            player.method_64398(class_2561.method_43470("§eYou are already logged in."));
            return 0;
        }

        // A correct password resets the failure counter to zero, so later failures count again
        // from one.
        if (PasswordHasher.verify(password, hash)) {
            mod.loggedIn.put(uuid, true);
            mod.loginAttempts.put(uuid, 0);
            mod.getEventHandler().onSuccessfulLogin(player);
            player.method_64398(class_2561.method_43470("§aLogin successful."));
        } else {
            // Failures accumulate per UUID across calls: the first wrong password stores 1 and the
            // third stores 3. Since only a success resets the count, the third and every later
            // failure reach the attempts >= 3 branch.
            int attempts = mod.loginAttempts.getOrDefault(uuid, 0) + 1;
            mod.loginAttempts.put(uuid, attempts);
            player.method_64398(class_2561.method_43470("§cIncorrect password."));
            
            if (attempts >= 3) {
                player.field_13987.method_52396(class_2561.method_43470("§cToo many incorrect attempts."));
            }
        }

        // A wrong password also returns 1; only the two early refusals above return 0.
        return 1;
    }

    /**
     * Registration needs no existing hash and two matching words; on success the player is marked
     * logged in at once, with no separate /login.
     */
    private int executeRegister(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        UUID uuid = player.method_5667();
        String pass1 = StringArgumentType.getString(context, "password1");
        String pass2 = StringArgumentType.getString(context, "password2");

        try {
            if (mod.getDatabase().getPasswordHash(uuid) != null) {
                player.method_64398(class_2561.method_43470("§cYou are already registered."));
                return 0;
            }

            if (!pass1.equals(pass2)) {
                player.method_64398(class_2561.method_43470("§cPasswords do not match."));
                return 0;
            }

            // Only the PasswordHasher result is stored, never pass1 itself.
            String hash = PasswordHasher.hash(pass1);
            mod.getDatabase().setPassword(uuid, hash);
            mod.loggedIn.put(uuid, true);
            mod.getEventHandler().onSuccessfulLogin(player);
            player.method_64398(class_2561.method_43470("§aSuccessfully registered."));

        } catch (SQLException e) {
            e.printStackTrace();
            player.method_64398(class_2561.method_43470("§cDatabase error."));
        }

        return 1;
    }

    /**
     * Deletion needs both a stored record and an active login.
     */
    private int executeDelacc(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9207();
        UUID uuid = player.method_5667();

        if (mod.getDatabase().getPasswordHash(uuid) == null) {
            player.method_64398(class_2561.method_43470("§cYou are not registered."));
            return 0;
        }

        if (!Boolean.TRUE.equals(mod.loggedIn.getOrDefault(uuid, false))) {
            player.method_64398(class_2561.method_43470("§cYou must login first."));
            return 0;
        }

        mod.getDatabase().deleteUser(uuid);
        // The entry is set to false rather than removed, so the player counts as logged out;
        // loginAttempts is left as it was.
        mod.loggedIn.put(uuid, false);
        player.method_64398(class_2561.method_43470("§aAccount deleted."));

        return 1;
    }

    /**
     * The permission check comes before the arguments are read, so a refused caller never resolves
     * the target player.
     */
    private int executeChangepass(CommandContext<class_2168> context) throws CommandSyntaxException {
        if (!hasAdminPermission(context.getSource())) {
            context.getSource().method_9213(class_2561.method_43470("§cYou do not have permission to use this command."));
            return 0;
        }

        class_3222 target = class_2186.method_9315(context, "player");
        String newPass = StringArgumentType.getString(context, "newpass");
        UUID uuid = target.method_5667();

        try {
            // setPassword is called without looking up an existing hash, so this sets a password
            // for a target that never registered as well as for one that did.
            String hash = PasswordHasher.hash(newPass);
            mod.getDatabase().setPassword(uuid, hash);
            // The message is given as a supplier, so the text is built only when method_9226 uses
            // it.
            context.getSource().method_9226(() -> class_2561.method_43470("§aPassword changed for " + target.method_5477().getString()), true);
            target.method_64398(class_2561.method_43470("§eYour password was changed by an admin."));
        } catch (SQLException e) {
            e.printStackTrace();
            context.getSource().method_9213(class_2561.method_43470("§cDatabase error."));
        }

        return 1;
    }

    /**
     * Reloads through the same ConfigManager.load call that onServerStarting uses at startup.
     */
    private int executeReload(CommandContext<class_2168> context) {
        if (!hasAdminPermission(context.getSource())) {
            context.getSource().method_9213(class_2561.method_43470("§cYou do not have permission to use this command."));
            return 0;
        }

        mod.getConfigManager().load();
        context.getSource().method_9226(() -> class_2561.method_43470("§aConfig reloaded."), true);
        return 1;
    }

    /**
     * A source whose method_44023 returns null passes outright. Otherwise the server and that
     * player go to isPlayerOperator.
     */
    private boolean hasAdminPermission(class_2168 source) {
        if (source.method_44023() == null) return true;
        return isPlayerOperator(source.method_9211(), source.method_44023());
    }

    // Asks the player list first, as LoginEventHandler does; then checks the op list reflectively,
    // trying alternative accessor names
    private boolean isPlayerOperator(MinecraftServer server, class_3222 player) {
        if (server.method_3760().method_14569(player.method_7334())) return true;
        class_3326 opList = server.method_3760().method_14603();
        // entries stays null only when both reflective lookups throw, and that path has already
        // returned false, so the loop below never sees null.
        java.lang.Iterable<?> entries = null;
        try {
            entries = (java.lang.Iterable<?>) opList.getClass().getMethod("values").invoke(opList);
        } catch (Exception e) {
            try {
                entries = (java.lang.Iterable<?>) opList.getClass().getMethod("getEntries").invoke(opList);
            } catch (Exception e2) {
                return false;
            }
        }
        
        // Each entry is asked for its profile through getProfile, then through getUser if that
        // throws; an entry where both fail is skipped. A match is plain equals against the
        // player's method_7334 value.
        for (Object entry : entries) {
            try {
                Object profile = entry.getClass().getMethod("getProfile").invoke(entry);
                if (player.method_7334().equals(profile)) {
                    return true;
                }
            } catch (Exception e) {
                try {
                    Object profile = entry.getClass().getMethod("getUser").invoke(entry);
                    if (player.method_7334().equals(profile)) {
                        return true;
                    }
                } catch (Exception e3) {
                }
            }
        }
        // Reached when the player-list check failed and no op entry matched.
        return false;
    }
}
