/*
 * Lists three ways of reaching bean members: default, field and property.
 */
package com.garvinor.simplelogin.lib.yaml.introspector;

public enum BeanAccess {
    
    DEFAULT,
    
    FIELD,
    
    PROPERTY,
}
