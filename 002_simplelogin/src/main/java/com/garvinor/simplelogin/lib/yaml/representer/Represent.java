/*
 * Turns one data object into its node representation.
 */
package com.garvinor.simplelogin.lib.yaml.representer;

import com.garvinor.simplelogin.lib.yaml.nodes.Node;

public interface Represent {
    
    Node representData(Object data);
}
