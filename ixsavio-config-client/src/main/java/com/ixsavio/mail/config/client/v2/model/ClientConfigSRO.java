/*
 * Holds one client config as the config server sends it. The copy constructor builds an
 * independent copy by writing the original to JSON and reading it back.
 */
package com.ixsavio.mail.config.client.v2.model;

import com.google.gson.Gson;

import java.util.Date;

/**
 * The whole config of a mail client, as the config server gives it; periods in seconds.
 */
public class ClientConfigSRO {

    /**
     * Shared by every copy, since a Gson instance can be used from many threads.
     */
    private static final Gson GSON = new Gson();

    private Date lastUpdated;
    private int configReloadPeriod;
    private SESConfigSRO sesConfigSRO;
    private OctaneConfigSRO octaneConfigSRO;
    private ReportConfigSRO reportConfigSRO;

    public ClientConfigSRO() {
    }

    /**
     * A deep copy: it shares no account map or credentials with the original.
     */
    public ClientConfigSRO(ClientConfigSRO clientConfigSRO) {
        // The JSON round trip rebuilds every nested object, so the ESP configs, account maps and
        // credentials are new instances; the argument must not be null.
        ClientConfigSRO copy = GSON.fromJson(GSON.toJson(clientConfigSRO), ClientConfigSRO.class);
        // lastUpdated is copied from its milliseconds rather than taken from the JSON, so the copy
        // keeps the exact time.
        this.lastUpdated = clientConfigSRO.lastUpdated == null ? null : new Date(clientConfigSRO.lastUpdated.getTime());
        this.configReloadPeriod = copy.configReloadPeriod;
        this.sesConfigSRO = copy.sesConfigSRO;
        this.octaneConfigSRO = copy.octaneConfigSRO;
        this.reportConfigSRO = copy.reportConfigSRO;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int getConfigReloadPeriod() {
        return configReloadPeriod;
    }

    public SESConfigSRO getSesConfigSRO() {
        return sesConfigSRO;
    }

    public OctaneConfigSRO getOctaneConfigSRO() {
        return octaneConfigSRO;
    }

    public ReportConfigSRO getReportConfigSRO() {
        return reportConfigSRO;
    }
}
