/*
 * Sets up a server-side login gate for Fabric. onInitialize only registers lifecycle, tick and
 * command callbacks. At server start the mod creates the config directory, loads the config, opens
 * the SQLite password database and imports any old YAML passwords. Once the server has started it
 * builds the LoginEventHandler and wires join, disconnect, damage and per-tick hooks to it.
 * Per-player state lives in public concurrent maps keyed by UUID, which CommandHandler reads and
 * writes directly; getEventHandler returns null until SERVER_STARTED has fired.
 */
package com.garvinor.simplelogin;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleLoginMod implements ModInitializer {
    public static final String MOD_ID = "simplelogin";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    
    /**
     * Assigned both in the constructor and in onInitialize; getInstance returns null until one of
     * them has run.
     */
    private static SimpleLoginMod INSTANCE;
    
    private MinecraftServer server;
    private DatabaseManager database;
    private LoginEventHandler eventHandler;
    private ConfigManager configManager;
    
    // Store state in memory
    public final Map<UUID, Boolean> loggedIn = new ConcurrentHashMap<>();
    /**
     * Count of failed /login tries per UUID; CommandHandler resets it to 0 on success.
     */
    public final Map<UUID, Integer> loginAttempts = new ConcurrentHashMap<>();
    public final Map<UUID, Long> joinTimestamps = new ConcurrentHashMap<>();
    public final Map<UUID, Boolean> wasOp = new ConcurrentHashMap<>();
    public final Map<UUID, class_243> joinLocations = new ConcurrentHashMap<>();
    public final Map<UUID, Long> lastMessageSent = new ConcurrentHashMap<>();

    public final Map<UUID, class_1934> lastGameMode = new ConcurrentHashMap<>();
    public final Map<UUID, class_1799> lastCursorStack = new ConcurrentHashMap<>();
    public final Map<UUID, Boolean> originalWasOp = new ConcurrentHashMap<>();
    public final Map<UUID, class_1934> originalGameMode = new ConcurrentHashMap<>();

    public SimpleLoginMod() {
        INSTANCE = this;
    }

    /**
     * No server exists yet when this runs, so it only registers callbacks.
     */
    @Override
    public void onInitialize() {
        INSTANCE = this;
        
        // Server lifecycle events
        ServerLifecycleEvents.SERVER_STARTING.register(this::onServerStarting);
        ServerLifecycleEvents.SERVER_STARTED.register(this::onServerStarted);
        ServerTickEvents.END_SERVER_TICK.register(this::onServerTick);
        
        // Command registration
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // A fresh CommandHandler is built on each registration event; it holds nothing but the
            // mod reference.
            new CommandHandler(this).registerCommands(dispatcher);
        });
    }

    private void onServerStarting(MinecraftServer server) {
        this.server = server;
        
        // The relative path resolves against the process working directory. mkdirs returns false
        // when the directory already exists, and that result is ignored.
        File configDir = new File("config/simplelogin");
        configDir.mkdirs();
        this.configManager = new ConfigManager(configDir);
        this.configManager.load();
        
        File dbFile = new File(configDir, "passwords.db");
        try {
            // A failed open is rethrown unchecked, so server startup stops instead of running with
            // no password store.
            this.database = new DatabaseManager(dbFile);
        } catch (SQLException e) {
            LOGGER.error("Failed to open SQLite database!", e);
            throw new RuntimeException(e);
        }
        
        // Must follow the database setup, because the migrator writes through getDatabase; it logs
        // and returns when the file is absent.
        File oldYaml = new File(configDir, "passwords.yml");
        new YAMLToSQLiteMigrator(this).migrate(oldYaml);
    }
    
    /**
     * The event handler is created only here, after onServerStarting has set up the config and
     * database it relies on.
     */
    private void onServerStarted(MinecraftServer server) {
        this.eventHandler = new LoginEventHandler(this);
        
        // Register events now that config and database are ready
        ServerPlayConnectionEvents.JOIN.register((handler, sender, srv) -> 
            eventHandler.onPlayerJoin(handler.field_14140, handler, srv));
        
        ServerPlayConnectionEvents.DISCONNECT.register((handler, srv) -> 
            eventHandler.onPlayerDisconnect(handler.field_14140, srv));

        // Damage to a player is allowed only while isLoggedIn returns true; any other entity is
        // always allowed damage.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (entity instanceof class_3222 player) {
                return eventHandler.isLoggedIn(player);
            }
            return true;
        });

        // Return cursor items to the inventory and close screens for players not logged in
        ServerTickEvents.END_SERVER_TICK.register((MinecraftServer srv) -> {
            for (class_3222 player : srv.method_3760().method_14571()) {
                UUID uuid = player.method_5667();
                // Every player whose loggedIn value is not true goes through this block on every
                // tick.
                if (!Boolean.TRUE.equals(loggedIn.getOrDefault(uuid, false))) {
                    class_1703 handler = player.field_7512;
                    class_1799 cursor = handler.method_34255();
                    if (!cursor.method_7960()) {
                        player.method_31548().method_7398(cursor.method_7972());
                        handler.method_34254(class_1799.field_8037);
                    }
                    
                    // This compares object references: method_7346 is called only when the current
                    // handler is not the player's own field_7498.
                    if (handler != player.field_7498) {
                        player.method_7346();
                    }
                    
                    // Runs each tick for every logged-out player, whether or not the branches
                    // above ran.
                    player.field_7498.method_34252();
                }
            }
        });
        
        LOGGER.info("SimpleLogin enabled!");
    }

    /**
     * The guard covers ticks that arrive before onServerStarted assigns eventHandler.
     */
    private void onServerTick(MinecraftServer srv) {
        if (eventHandler != null) {
            eventHandler.onServerTick();
        }
    }

    public static SimpleLoginMod getInstance() {
        return INSTANCE;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DatabaseManager getDatabase() {
        return database;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public LoginEventHandler getEventHandler() {
        return eventHandler;
    }
}
