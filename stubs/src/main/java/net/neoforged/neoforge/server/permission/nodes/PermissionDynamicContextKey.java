// Stand-in for NeoForge's PermissionDynamicContextKey: a kind of dynamic context a node accepts (none here).
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContextKey<T> {
    private PermissionDynamicContextKey() {}
}
