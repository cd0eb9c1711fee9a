package com.ixsavio.mail.client.config;

import com.google.gson.Gson;
import com.ixsavio.mail.base.config.PropertyListenerManager;
import com.ixsavio.mail.config.client.v2.model.ClientConfigSRO;
import com.ixsavio.mail.config.client.v2.model.OctaneConfigSRO;
import com.ixsavio.mail.config.client.v2.model.SESConfigSRO;

import java.util.Date;

/**
 * Holds the client name and the current client config, and tells the listeners of each param
 * whose value a new config changes.
 */
public class MailClientConfigurationManager extends PropertyListenerManager<MailClientConfigParam> {

    /**
     * Created when the class loads, so every caller shares one instance.
     */
    private static final MailClientConfigurationManager _instance = new MailClientConfigurationManager();

    private final Gson gson = new Gson();

    private volatile String clientName;

    /**
     * Volatile so readers see a new config without taking the lock; each reader copies it once
     * into a local so one call sees one config.
     */
    private volatile ClientConfigSRO clientConfigSRO;

    private MailClientConfigurationManager() {
    }

    public static MailClientConfigurationManager getInstance() {
        return _instance;
    }

    public String getClientName() {
        return clientName;
    }

    public void updateClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * Null until a config is loaded, so that the first request asks for the config in any case.
     */
    public Date getLastUpdated() {
        ClientConfigSRO current = clientConfigSRO;
        return current == null ? null : current.getLastUpdated();
    }

    /**
     * Like every getter below, this throws IllegalStateException until a config has been loaded.
     */
    public int getConfigReloadPeriod() {
        return getClientConfigSRO().getConfigReloadPeriod();
    }

    public SESConfigSRO getSesConfigSRO() {
        return getClientConfigSRO().getSesConfigSRO();
    }

    public OctaneConfigSRO getOctaneConfigSRO() {
        return getClientConfigSRO().getOctaneConfigSRO();
    }

    public String getReportGeneratorWebServiceUrl() {
        return getClientConfigSRO().getReportConfigSRO().getReportGeneratorWebServiceUrl();
    }

    public int getSentMailStatsDumpPeriod() {
        return getClientConfigSRO().getReportConfigSRO().getSentMailStatsDumpPeriod();
    }

    public int getSentMailStatsPublishPeriod() {
        return getClientConfigSRO().getReportConfigSRO().getSentMailStatsPublishPeriod();
    }

    /**
     * Keeps the new config, then tells the listeners of each param whose value differs from the
     * old config's, in the order of MailClientConfigParam.
     */
    public synchronized void updateClientConfigSRO(ClientConfigSRO newClientConfigSRO) {
        ClientConfigSRO oldClientConfigSRO = clientConfigSRO;
        clientConfigSRO = newClientConfigSRO;
        // The field is set before any listener runs, so listeners that read through this manager
        // already see the new values.
        for (MailClientConfigParam param : MailClientConfigParam.values()) {
            // With no old config every param counts as changed, so the first load notifies all
            // listeners. Values are compared by their Gson JSON, so configs with equal fields
            // count as unchanged even without equals methods.
            if (oldClientConfigSRO == null || !gson.toJson(valueOf(param, oldClientConfigSRO))
                    .equals(gson.toJson(valueOf(param, newClientConfigSRO)))) {
                notifyListeners(param);
            }
        }
    }

    private static Object valueOf(MailClientConfigParam param, ClientConfigSRO config) {
        switch (param) {
        case SES_CONFIG:
            return config.getSesConfigSRO();
        case OCT_CONFIG:
            return config.getOctaneConfigSRO();
        case STATS_PUBLISH_PERIOD:
            return config.getReportConfigSRO().getSentMailStatsPublishPeriod();
        case STATS_DUMP_PERIOD:
            return config.getReportConfigSRO().getSentMailStatsDumpPeriod();
        case REPORT_GENERATOR_URL:
            return config.getReportConfigSRO().getReportGeneratorWebServiceUrl();
        // Covers CONFIG_RELOAD_PERIOD; a new constant without its own case would be compared by
        // the reload period.
        default:
            return config.getConfigReloadPeriod();
        }
    }

    /**
     * Before any config is loaded there is none to give.
     */
    private ClientConfigSRO getClientConfigSRO() {
        ClientConfigSRO current = clientConfigSRO;
        if (current == null) {
            throw new IllegalStateException("No mail client config loaded yet");
        }
        return current;
    }
}
