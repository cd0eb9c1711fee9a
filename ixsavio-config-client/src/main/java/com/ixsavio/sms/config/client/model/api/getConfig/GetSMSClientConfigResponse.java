package com.ixsavio.sms.config.client.model.api.getConfig;

import com.ixsavio.sms.config.client.model.SMSClientConfigSRO;

/**
 * Holds the SMS config, or null when the server has nothing newer than the request's lastUpdated.
 */
public class GetSMSClientConfigResponse {

    private SMSClientConfigSRO smsClientConfig;

    /**
     * Callers must check for null; null means the SMS config they hold is still current.
     */
    public SMSClientConfigSRO getSmsClientConfig() {
        return smsClientConfig;
    }

    public void setSmsClientConfig(SMSClientConfigSRO smsClientConfig) {
        this.smsClientConfig = smsClientConfig;
    }
}
