/*
 * Tag inspector that refuses every global tag it is asked about.
 */
package com.garvinor.simplelogin.lib.yaml.inspector;

import com.garvinor.simplelogin.lib.yaml.nodes.Tag;

public final class UnTrustedTagInspector implements TagInspector {

    public boolean isGlobalTagAllowed(Tag tag) {
        // Constant false without reading the tag, so even a null tag is refused.
        return false;
    }

}
