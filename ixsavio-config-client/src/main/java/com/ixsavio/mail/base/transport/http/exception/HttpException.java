package com.ixsavio.mail.base.transport.http.exception;

/**
 * A request that could not be sent, or that the server did not answer with success.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = -2915328455916457152L;

    public HttpException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as the IOException of a failed connection.
     */
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
