/*
 * Event-stream contract: test the next event's kind, peek at it, or consume it.
 */
package com.garvinor.simplelogin.lib.yaml.parser;

import com.garvinor.simplelogin.lib.yaml.events.Event;

public interface Parser {
    
    boolean checkEvent(Event.ID choice);
    
    Event peekEvent();
    
    Event getEvent();
}
