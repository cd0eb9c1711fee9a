package com.ixsavio.mail.client.model;

/**
 * The id that the ESP gave the sent mail.
 */
public class EmailResponse {

    private final String requestId;

    /**
     * OctaneService passes the text of the RequestID element of Octane's response here.
     */
    public EmailResponse(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
