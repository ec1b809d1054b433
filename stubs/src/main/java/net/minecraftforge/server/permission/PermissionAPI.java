// Stand-in for Forge's PermissionAPI, both forms: 1.17's registered string nodes with a default level, and the node API
// where a gathered node answers through its default resolver; either way a node the server granted is held.
package net.minecraftforge.server.permission;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

public final class PermissionAPI {
    private static final Map<String, DefaultPermissionLevel> levels = new ConcurrentHashMap<>();
    private static final Set<String> nodes = ConcurrentHashMap.newKeySet();
    private static final Set<String> granted = ConcurrentHashMap.newKeySet();

    private PermissionAPI() {}

    /** 1.17: registers a node with who holds it by default; returns the node's name. */
    public static String registerNode(String node, DefaultPermissionLevel level, String description) {
        levels.put(node, level);
        return node;
    }

    /** 1.17: OP means the player's source has permission level 2 or more. */
    public static boolean hasPermission(Player player, String node) {
        DefaultPermissionLevel level = levels.get(node);
        if (level == null) throw new IllegalStateException("Permission node not registered: " + node);
        if (granted.contains(player.getUUID() + " " + node)) return true;
        return level == DefaultPermissionLevel.ALL
                || level == DefaultPermissionLevel.OP && player instanceof ServerPlayer p && p.createCommandSourceStack().hasPermission(2);
    }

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

    /** What the stand-in server's "grant" line does: the player holds the node from now on. */
    public static void grant(UUID player, String node) { granted.add(player + " " + node); }
}
