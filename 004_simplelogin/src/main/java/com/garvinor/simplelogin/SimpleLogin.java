/*
 * Holds the login state machine for connected players: each join records a per-connection state,
 * marks the player logged out and keeps them restricted until a command or a valid saved session
 * logs them in. Commands pass through execute, which gates them by login state and attempt count
 * before handing them to the command classes. The host must call join on connect, quit on
 * disconnect, rebind when a player's handle is replaced, and tick once per server tick; timeouts
 * count ticks at 20 per second. Errors fail closed: fail logs the player out, restricts and kicks
 * them. The healthy flag is cleared by close and by a failed database reload, and while it is
 * false nobody counts as authenticated.
 */
package com.garvinor.simplelogin;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public final class SimpleLogin implements AutoCloseable {

    /**
     * Command names the host is expected to route into execute.
     */
    public static final List<String> COMMANDS = List.of(
            "login", "register", "changepass", "delacc", "slreload", "abortsession", "enable2fa", "disable2fa", "2faconfirm"
    );
    private final Platform platform;
    private final Configuration config;
    private final Path databasePath;
    private DatabaseManager database;
    private final SessionManager sessions;
    // Per-connection state: the current player handle and the tick it joined on.
    private static final class ConnectionState {
        private Player player;
        private final long joined;

        private ConnectionState(Player player, long joined) {
            this.player = player;
            this.joined = joined;
        }
    }
    /**
     * Keyed by player id; a replaced entry is a different ConnectionState object, and tick relies
     * on that identity check to drop stale tasks.
     */
    private final Map<UUID, ConnectionState> connections = new HashMap<>();
    private final List<Delayed> tasks = new ArrayList<>();
    private long ticks;
    public final Map<UUID, Boolean> loggedIn = new ConcurrentHashMap<>();
    public final Map<UUID, Integer> loginAttempts = new HashMap<>();
    public final Map<UUID, String> pending2FA = new HashMap<>();
    public final Map<UUID, String> pendingdel = new HashMap<>();
    public final ConfirmDelAcc confirmDelAcc;
    /**
     * Volatile so authenticated sees a close or a failed reload made on another thread.
     */
    private volatile boolean healthy = true;

    /**
     * The due value is an absolute tick count, compared against ticks in tick.
     */
    private record Delayed(ConnectionState connection, long due, Runnable action){}

    public SimpleLogin(Path directory, Platform platform) throws SQLException {
        this.platform = platform;
        this.config = new Configuration(directory.resolve("config.yml"));
        this.databasePath = directory.resolve("passwords.db");
        this.database = new DatabaseManager(databasePath);
        int configuredDays = config.getInt("session-length", 7);
        // A zero or negative configured length falls back to 7 days, so a value of 0 still gives
        // 604800000 ms sessions.
        this.sessions = new SessionManager(configuredDays > 0 ? configuredDays : 7);
        this.confirmDelAcc = new ConfirmDelAcc(this);
    }

    public Platform platform() { return platform; }

    // ── Getters ──────────────────────────────────────────────────────────────
    public Configuration getConfig()       { return config; }
    public DatabaseManager getDatabase()       { return database; }
    public SessionManager getSessionManager() { return sessions; }

    public Logger getLogger() {
        return Logger.getLogger("SimpleLogin");
    }

    public boolean authenticated(UUID id) {
        return healthy && loggedIn.getOrDefault(id, false);
    }

    public boolean allowCommand(UUID id, String raw) {
        // The split keeps empty parts, so "login pw" gives the label "login" and a leading space
        // gives an empty label that is refused.
        String label = raw.split(" ", -1)[0].toLowerCase(Locale.ROOT);
        return authenticated(id) || label.equals("login") || label.equals("register");
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public void join(Player player) {
        UUID id = player.getUniqueId();
        // Clears any leftover state and pending tasks for the same id before the new connection is
        // recorded.
        quit(id);
        connections.put(id, new ConnectionState(player, ticks));
        loggedIn.put(id, false);
        loginAttempts.put(id, 0);
        try {
            if (!healthy) throw new IllegalStateException("Storage unavailable");
            // A saved session only skips the login step when both a password hash and a secret are
            // stored and the session's IP still matches.
            if (database.getPasswordHash(id)!= null
                    && database.getSecret(id) != null
                    && sessions.hasValidSession(id, player.ip())) {
                loggedIn.put(id, true);
                player.sendMessage(config.getString("message.2falogin_success"));
            }
            player.restrict(!authenticated(id), config.getBoolean("enable-blindness-effect", true));
            if (!authenticated(id)) prompt(player);
        } catch (RuntimeException error) {
            fail(player, error);
        }
    }

    public void quit(UUID id) {
        var state = connections.remove(id);
        // Tasks are matched by object identity, so only the tasks of the removed connection are
        // dropped.
        tasks.removeIf(t -> t.connection() == state);
        loggedIn.remove(id);
        loginAttempts.remove(id);
        pending2FA.remove(id);
        pendingdel.remove(id);
    }

    public void rebind(Player player) {
        var state = connections.get(player.getUniqueId());
        if (state == null) {
            join(player);
        } else {
            // Keeps the original join tick and any scheduled tasks, and only swaps the handle and
            // reapplies the restriction.
            state.player = player;
            player.restrict(!authenticated(player.getUniqueId()), config.getBoolean("enable-blindness-effect", true));
        }
    }

    public void schedule(Player player, Runnable action, long delay) {
        var state = connections.get(player.getUniqueId());
        // A delay of 0 or less still waits one tick, so the action never runs within the current
        // tick.
        if (state != null) tasks.add(new Delayed(state, ticks + Math.max(1,delay), action));
    }

    /** Advances one server tick: runs due tasks, then handles login timeouts and repeated prompts. */
    public void tick() {
        ticks++;
        List<Delayed> due = new ArrayList<>();
        // Due tasks are taken out before any of them runs, so an action that schedules another
        // task does not change this pass.
        tasks.removeIf(t -> { if (t.due() <= ticks) { due.add(t); return true;} return false; });
        for (var task : due) {
            // Skips a task whose connection was replaced by a later join for the same id.
            if (connections.get(task.connection().player.getUniqueId())!= task.connection()) continue;
            try {
                task.action().run();}
                catch (RuntimeException error) {fail(task.connection().player, error);}
        }
        // Iterates a snapshot so that changes to connections made while handling one player do not
        // break the loop.
        for (var state : List.copyOf(connections.values())) {
            Player p = state.player;
            if (!p.isOnline() || authenticated(p.getUniqueId())) continue;
            try {
                long age = ticks - state.joined;
                int timeout = config.getInt("kick-timeout-seconds", 300);
                // With the default 300 seconds the kick comes once the player has been connected
                // for 6000 unauthenticated ticks.
                if (age >= (long) Math.max(1,timeout) * 20) {
                    p.kickPlayer(config.getString("message.timeout").replace("%seconds%", String.valueOf(timeout)));
                } else if (age % (Math.max(1L, config.getLong("repeat-message-seconds", 3))* 20) == 0) {
                    prompt(p);
                }
            } catch (RuntimeException error){ fail(p, error);}
        }
    }

    private void prompt(Player p) {
        p.sendMessage(config.getString(database.getPasswordHash(p.getUniqueId())== null ? "message.register" : "message.login"));
    }

    // ── Command entry-point ───────────────────────────────────────────────────

    public void execute(Sender sender, String name, String[] args) {
        String c = name.toLowerCase(Locale.ROOT);
        Player player = sender instanceof Player p ? p : null;
        if (player != null) {
            ConnectionState state = connections.get(player.getUniqueId());
            if (state == null || !player.isOnline()) return;
            // Only the command name is passed, so before login just login and register get
            // through.
            if (!allowCommand(player.getUniqueId(), c)) {
                sender.sendMessage(config.getString("message.must_login"));
                return;
            }
            // Once three attempts are recorded, further commands from that player are ignored
            // without a reply.
            if (loginAttempts.getOrDefault(player.getUniqueId(), 0) >= 3) return;
        }
        try {
            if (!healthy) throw new IllegalStateException("Storage unavailable");
            switch (c) {
                case "abortsession" -> new AbortSessionCommand(this).onCommand(sender, c, c, args);
                case "2faconfirm" -> new Confirm2FA(this).onCommand(sender, c, c, args);
                default -> new CommandHandler(this).onCommand(sender,c,c,args);
            }
            // Reapplies the restriction because the command may have logged the player in or out.
            if (player != null) player.restrict(!authenticated(player.getUniqueId()), config.getBoolean("enable-blindness-effect", true));
        } catch (RuntimeException error){
            if (player != null) fail(player,error);
            else getLogger().severe("SimpleLogin command failed: " + error.getClass().getSimpleName());
        }
    }
    private void fail(Player p, RuntimeException error) {
        // Marking the player logged out before the kick keeps them unauthenticated even if the
        // kick does not take effect.
        loggedIn.put(p.getUniqueId(), false);
        p.restrict(true, config.getBoolean("enable-blindness-effect", true));
        p.kickPlayer(config.getString("message.internal_error"));
        getLogger().severe("Authentication failed closed: " + error.getClass().getSimpleName());
    }

    public void reloadConfig() {
        config.reload();
    }

    public void reloadDatabase() {
        try {
            // The new manager is opened before the old one is closed, so a failed open leaves the
            // old database object in place, although healthy is then false.
            DatabaseManager next = new DatabaseManager(databasePath);
            database.close();
            database = next;
            healthy = true;
        } catch (SQLException error) {
            healthy = false;
            loggedIn.clear();
            throw new IllegalStateException("Cannot reload database", error);
        }
    }

    @Override
    public void close() throws SQLException {
        // Clearing healthy first makes authenticated refuse everyone while the maps and database
        // are torn down.
        healthy = false;
        loggedIn.clear();
        connections.clear();
        tasks.clear();
        pending2FA.clear();
        pendingdel.clear();
        database.close();
    }
}
