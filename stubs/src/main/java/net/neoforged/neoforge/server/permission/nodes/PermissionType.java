// Stand-in for NeoForge's PermissionType: the value type of a permission node.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {
    PermissionType() {}
}
