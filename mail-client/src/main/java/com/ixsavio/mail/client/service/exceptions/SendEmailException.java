/*
 * Checked exception built from either a cause or a message; EmailSender.validate throws the
 * message form for each bad field.
 */
package com.ixsavio.mail.client.service.exceptions;

public class SendEmailException extends Exception {

    private static final long serialVersionUID = 5725965594619932664L;

    public SendEmailException(Throwable cause) {
        super(cause);
    }

    public SendEmailException(String message) {
        super(message);
    }
}
