package com.ixsavio.mail.config.client.v2.model.api.getConfig;

import java.util.Date;

/**
 * Asks for the config of a client if it changed after lastUpdated; a null lastUpdated asks for it
 * in any case.
 */
public class GetClientConfigRequest {

    private String clientName;
    private Date lastUpdated;

    /**
     * Leaves both fields null.
     */
    public GetClientConfigRequest() {
    }

    /**
     * There are no setters, so clientName and lastUpdated can only be set here.
     */
    public GetClientConfigRequest(String clientName, Date lastUpdated) {
        this.clientName = clientName;
        this.lastUpdated = lastUpdated;
    }

    public String getClientName() {
        return clientName;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }
}
