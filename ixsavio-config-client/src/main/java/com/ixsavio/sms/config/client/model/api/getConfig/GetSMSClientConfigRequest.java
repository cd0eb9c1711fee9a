package com.ixsavio.sms.config.client.model.api.getConfig;

import java.util.Date;

/**
 * Asks for the SMS config of a client if it changed after lastUpdated; a null lastUpdated asks
 * for it in any case.
 */
public class GetSMSClientConfigRequest {

    private String clientName;
    private Date lastUpdated;

    /**
     * Leaves both fields null.
     */
    public GetSMSClientConfigRequest() {
    }

    /**
     * There are no setters, so clientName and lastUpdated can only be set here.
     */
    public GetSMSClientConfigRequest(String clientName, Date lastUpdated) {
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
