/*
 * Chooses the version-specific adapter at startup. It reads an inventory of properties from the
 * classpath, then asks the running mod loader for the Minecraft version through reflection. The
 * two statics initialize once, in declaration order, and detectGame reads ADAPTERS, so the
 * inventory must load first. property() then resolves keys scoped to the detected version, and
 * initialize() builds that adapter's LoaderEntrypoint. Every failure surfaces as an
 * IllegalStateException rather than a fallback.
 */
package com.garvinor.simplelogin.bootstrap;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

public final class AdapterSelection {

    /**
     * Must stay above GAME, because detectGame reads this field while the class initializes.
     */
    private static final Properties ADAPTERS = readAdapters();
    private static final String GAME = detectGame();

    private AdapterSelection() {
    }

    private static Properties readAdapters() {
        Properties properties = new Properties();
        // The leading slash resolves the path from the classpath root rather than from this
        // class's package.
        try (InputStream input = AdapterSelection.class.getResourceAsStream("/META-INF/simplelogin-adapters.properties")) {
            if (input == null) {
                throw new IllegalStateException("Missing SimpleLogin adapter inventory");
            }
            properties.load(input);
            return properties;
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read SimpleLogin adapter inventory", exception);
        }
    }

    private static String detectGame() {
        // Any value other than "forge" selects the NeoForge package.
        String loaderPackage = ADAPTERS.getProperty("loader").equals("forge")
            ? "net.minecraftforge"
            : "net.neoforged";
        try {
            Class<?> loader;
            try {
                loader = Class.forName(loaderPackage + ".fml.loading.FMLLoader", false,
                    AdapterSelection.class.getClassLoader());
            } catch (ClassNotFoundException missing) {
                // Only a missing NeoForge loader falls back to the Forge class; a missing Forge
                // class is rethrown and then wrapped below.
                if (!loaderPackage.equals("net.neoforged")) {
                    throw missing;
                }
                loader = Class.forName("net.minecraftforge.fml.loading.FMLLoader", false,
                    AdapterSelection.class.getClassLoader());
            }
            Object info;
            try {
                // versionInfo may be static or an instance method; an instance method is invoked
                // on getCurrent(). When versionInfo does not exist, getCurrent().getVersionInfo()
                // is used instead.
                Method versionInfo = loader.getMethod("versionInfo");
                info = versionInfo.invoke(Modifier.isStatic(versionInfo.getModifiers()) ? null
                    : loader.getMethod("getCurrent").invoke(null));
            } catch (NoSuchMethodException missing) {
                Object current = loader.getMethod("getCurrent").invoke(null);
                info = loader.getMethod("getVersionInfo").invoke(current);
            }
            String game = (String) info.getClass().getMethod("mcVersion").invoke(info);
            // For example, a game of "1.20.1" requires the key "1.20.1.package" in the inventory.
            if (game == null || !ADAPTERS.containsKey(game + ".package")) {
                throw new IllegalStateException("No packaged SimpleLogin adapter for Minecraft " + game);
            }
            System.out.println("SimpleLogin selected " + ADAPTERS.getProperty("loader")
                + " adapter " + game);
            return game;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot identify Minecraft version; refusing to load unguarded", exception);
        }
    }

    /**
     * Prefixes the key with the detected version: with GAME "1.20.1", key "refmap" reads
     * "1.20.1.refmap". A missing entry throws instead of returning null.
     */
    public static String property(String key) {
        String value = ADAPTERS.getProperty(GAME + "." + key);
        if (value == null) {
            throw new IllegalStateException("Incomplete adapter metadata: " + GAME + "." + key);
        }
        return value;
    }

    public static void initialize() {
        try {
            // The adapter class must sit in the configured package and expose a public no-argument
            // constructor.
            Class.forName(property("package") + ".LoaderEntrypoint")
                .getConstructor()
                .newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("SimpleLogin adapter initialization failed", exception);
        }
    }
}
