/*
 * Decides, one tag at a time, whether a global tag may be accepted.
 */
package com.garvinor.simplelogin.lib.yaml.inspector;

import com.garvinor.simplelogin.lib.yaml.nodes.Tag;

public interface TagInspector {

    
    boolean isGlobalTagAllowed(Tag tag);
}
