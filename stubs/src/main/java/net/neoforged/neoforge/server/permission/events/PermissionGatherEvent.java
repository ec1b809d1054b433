// Stand-in for NeoForge's PermissionGatherEvent: Nodes collects the permission nodes mods declare.
package net.neoforged.neoforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        /**
         * Keeps duplicates, while NeoForge's addNodes throws on a duplicate node.
         */
        public void addNodes(PermissionNode<?>... nodes) { Collections.addAll(this.nodes, nodes); }

        public Collection<PermissionNode<?>> getNodes() { return Collections.unmodifiableList(nodes); }
    }
}
