/*
 * Package-private single-method step that yields the next parse event.
 */
package com.garvinor.simplelogin.lib.yaml.parser;

import com.garvinor.simplelogin.lib.yaml.events.Event;

interface Production {
    
    Event produce();
}
