// Stand-in for Forge's PermissionTypes: the node value types this project uses.
package net.minecraftforge.server.permission.nodes;

public final class PermissionTypes {
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>();

    private PermissionTypes() {}
}
