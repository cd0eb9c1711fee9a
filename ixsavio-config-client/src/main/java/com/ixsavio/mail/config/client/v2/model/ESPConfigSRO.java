package com.ixsavio.mail.config.client.v2.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What every ESP is configured with: its weight in the choice of ESP, its health check and its
 * accounts.
 */
public abstract class ESPConfigSRO {

    private int weight;
    private int healthCheckPeriod;
    private String healthCheckEmailId;
    private String healthCheckTriggerId;
    /**
     * A new object starts with an empty map; the getter returns the map itself, so changes reach
     * this config.
     */
    private Map<SenderId, AccountCredentials> accountMap = new HashMap<SenderId, AccountCredentials>();

    public int getWeight() {
        return weight;
    }

    public int getHealthCheckPeriod() {
        return healthCheckPeriod;
    }

    public String getHealthCheckEmailId() {
        return healthCheckEmailId;
    }

    public String getHealthCheckTriggerId() {
        return healthCheckTriggerId;
    }

    public Map<SenderId, AccountCredentials> getAccountMap() {
        return accountMap;
    }
}
