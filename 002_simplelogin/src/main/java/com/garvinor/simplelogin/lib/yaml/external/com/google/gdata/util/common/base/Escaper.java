/*
 * Declares escaping both for a whole string and for an Appendable target.
 */
package com.garvinor.simplelogin.lib.yaml.external.com.google.gdata.util.common.base;

public interface Escaper {
    
    String escape(String string);
    
    Appendable escape(Appendable out);
}
