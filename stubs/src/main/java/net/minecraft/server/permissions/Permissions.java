// Stand-in for Minecraft's Permissions: the named permissions this project checks.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_MODERATOR = new Permission(1);

    private Permissions() {}
}
