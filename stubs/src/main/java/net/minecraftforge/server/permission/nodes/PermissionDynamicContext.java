// Stand-in for Forge's PermissionDynamicContext: one piece of extra context passed to a permission check.
package net.minecraftforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {
}
