package com.ixsavio.mail.config.client.v2.model.api.getConfig;

import com.ixsavio.mail.config.client.v2.model.ClientConfigSRO;

/**
 * Holds the client config, or null when the server has nothing newer than the request's
 * lastUpdated.
 */
public class GetClientConfigResponse {

    private ClientConfigSRO clientConfig;

    /**
     * Callers must check for null; null means the config they hold is still current.
     */
    public ClientConfigSRO getClientConfig() {
        return clientConfig;
    }

    public void setClientConfig(ClientConfigSRO clientConfig) {
        this.clientConfig = clientConfig;
    }
}
