/*
 * Unchecked exception that carries only a message, so callers don't have to declare it.
 */
package com.ixsavio.mail.client.service.exceptions;

public class InvalidESPWeight extends RuntimeException {

    private static final long serialVersionUID = 4959925918236053239L;

    public InvalidESPWeight(String message){
        
        super(message);
    }
}
