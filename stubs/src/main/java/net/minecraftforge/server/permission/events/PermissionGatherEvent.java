// Stand-in for Forge's PermissionGatherEvent: Nodes collects the permission nodes of every mod.
package net.minecraftforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        public static final EventBus<Nodes> BUS = EventBus.create(Nodes.class);
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(PermissionNode<?>... added) { Collections.addAll(nodes, added); }

        /**
         * Hands out the changeable list itself, whereas Forge's returns an unmodifiable view.
         */
        public List<PermissionNode<?>> getNodes() { return nodes; }
    }
}
