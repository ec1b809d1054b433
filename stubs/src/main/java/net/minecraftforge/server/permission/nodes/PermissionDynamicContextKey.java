// Stand-in for Forge's PermissionDynamicContextKey: names a kind of extra context a node accepts.
package net.minecraftforge.server.permission.nodes;

public final class PermissionDynamicContextKey<T> {
}
