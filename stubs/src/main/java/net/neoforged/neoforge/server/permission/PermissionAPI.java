// Stand-in for NeoForge's PermissionAPI: a gathered node answers through its default resolver, unless the server granted it.
package net.neoforged.neoforge.server.permission;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

public final class PermissionAPI {
    private static final Set<String> nodes = ConcurrentHashMap.newKeySet();
    private static final Set<String> granted = ConcurrentHashMap.newKeySet();

    private PermissionAPI() {}

    @SuppressWarnings("unchecked")
    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!nodes.contains(node.getNodeName())) throw new IllegalStateException("Permission node not registered: " + node.getNodeName());
        if (node.getType() == PermissionTypes.BOOLEAN && granted.contains(player.getUUID() + " " + node.getNodeName())) return (T) Boolean.TRUE;
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }

    /** The nodes PermissionGatherEvent.Nodes collected when the server started; grants start empty. */
    public static void initialize(Collection<PermissionNode<?>> gathered) {
        nodes.clear();
        granted.clear();
        gathered.forEach(node -> nodes.add(node.getNodeName()));
    }

    /** What the stand-in server's "grant" line does: the player holds the boolean node from now on. */
    public static void grant(UUID player, String node) { granted.add(player + " " + node); }
}
