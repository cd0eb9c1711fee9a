package com.ixsavio.mail.client.service.exceptions;

/**
 * The mail client could not be started.
 */
public class InitializationException extends Exception {

    private static final long serialVersionUID = -3486218946205836141L;

    /**
     * Takes only a cause, so each instance wraps the underlying failure that stopped startup.
     */
    public InitializationException(Throwable cause) {
        super(cause);
    }
}
