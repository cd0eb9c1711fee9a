package com.ixsavio.mail.config.client.model.api.getConfig;

import java.util.Date;

/**
 * The request of the v1 client: the v2 request under its older name, sent to the same path.
 */
public class GetClientConfigRequest extends com.ixsavio.mail.config.client.v2.model.api.getConfig.GetClientConfigRequest {

    public GetClientConfigRequest() {
    }

    /**
     * Adds no fields; both values go to the v2 constructor.
     */
    public GetClientConfigRequest(String clientName, Date lastUpdated) {
        super(clientName, lastUpdated);
    }
}
