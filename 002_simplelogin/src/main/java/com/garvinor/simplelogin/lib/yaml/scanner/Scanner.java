/*
 * Token-stream contract: test, peek at or consume the next token, and reset a document index.
 */
package com.garvinor.simplelogin.lib.yaml.scanner;

import com.garvinor.simplelogin.lib.yaml.tokens.Token;

public interface Scanner {
    
    boolean checkToken(Token.ID... choices);
    
    /**
     * Puts the one choice into a one-element array so the varargs overload does the check.
     */
    default boolean checkToken(Token.ID choice) {
        return checkToken(new Token.ID[] {choice});
    }
    
    Token peekToken();
    
    Token getToken();
    
    void resetDocumentIndex();
}
