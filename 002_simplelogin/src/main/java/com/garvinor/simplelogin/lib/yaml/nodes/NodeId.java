/*
 * Identifies the four node kinds: scalar, sequence, mapping and anchor.
 */
package com.garvinor.simplelogin.lib.yaml.nodes;

public enum NodeId {
    
    scalar,
    
    sequence,
    
    mapping,
    
    anchor,
}
