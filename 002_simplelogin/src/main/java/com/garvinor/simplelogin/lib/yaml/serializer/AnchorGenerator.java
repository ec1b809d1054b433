/*
 * Supplies the anchor name to use for a given node.
 */
package com.garvinor.simplelogin.lib.yaml.serializer;

import com.garvinor.simplelogin.lib.yaml.nodes.Node;

public interface AnchorGenerator {
    
    String nextAnchor(Node node);
}
