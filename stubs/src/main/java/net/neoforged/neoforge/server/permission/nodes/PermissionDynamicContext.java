// Stand-in for NeoForge's PermissionDynamicContext: extra context of a permission query (none is passed here).
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionDynamicContext<T> {
    private PermissionDynamicContext() {}
}
