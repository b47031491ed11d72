/*
 * A checked exception that carries only a message, for Percy failures.
 */
package com.browserstack.percy;

public class PercyException extends Exception {
    public PercyException(String message) {
        super(message);
    }
}
