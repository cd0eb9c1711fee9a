package com.ixsavio.sms.config.client.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The SMS config of a client: its settings by name, and when they last changed.
 */
public class SMSClientConfigSRO {

    private Date lastUpdated;
    /**
     * Starts as an empty map, and getProperties returns it directly, so callers read and change it
     * in place.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
