// Stand-in for NeoForge's FMLLoader: the version info of the running game, set by the stand-in server.
package net.neoforged.fml.loading;

public final class FMLLoader {
    private static VersionInfo versionInfo;

    private FMLLoader() {}

    public static VersionInfo versionInfo() { return versionInfo; }

    public static void setVersionInfo(VersionInfo info) { versionInfo = info; }

    public record VersionInfo(String mcVersion) {}
}
