// Stand-in for Forge's PermissionNode: a named permission with its default resolver.
package net.minecraftforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PermissionNode<T> {
    private final String name;
    private final PermissionType<T> type;
    private final PermissionResolver<T> defaultResolver;

    /**
     * Drops dynamics, which Forge stores on the node as its accepted context keys.
     */
    public PermissionNode(String modId, String nodeName, PermissionType<T> type,
            PermissionResolver<T> defaultResolver, PermissionDynamicContextKey<?>... dynamics) {
        this.name = modId + "." + nodeName;
        this.type = type;
        this.defaultResolver = defaultResolver;
    }

    public String getNodeName() { return name; }

    public PermissionType<T> getType() { return type; }

    public PermissionResolver<T> getDefaultResolver() { return defaultResolver; }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}
