// Stand-in for Forge's ConfigTracker: closes the loader's config files at shutdown.
package net.minecraftforge.fml.config;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private ConfigTracker() {}

    public void forceUnload() {
        // The stand-in loader opens no config files of its own, so there is nothing to close.
    }
}
