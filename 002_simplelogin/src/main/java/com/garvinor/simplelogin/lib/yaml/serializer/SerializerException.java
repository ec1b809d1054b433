/*
 * Error type for serialization failures; it carries only a message, which it passes to
 * YAMLException.
 */
package com.garvinor.simplelogin.lib.yaml.serializer;

import com.garvinor.simplelogin.lib.yaml.error.YAMLException;

public class SerializerException extends YAMLException {
    
    private static final long serialVersionUID = 2632638197498912433L;

    public SerializerException(String message) {
        super(message);
    }
}
