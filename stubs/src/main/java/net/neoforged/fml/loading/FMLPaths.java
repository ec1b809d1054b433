// Stand-in for NeoForge's FMLPaths: the config directory, set by the stand-in server.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path;

    public Path get() { return path; }

    public void set(Path path) { this.path = path; }
}
