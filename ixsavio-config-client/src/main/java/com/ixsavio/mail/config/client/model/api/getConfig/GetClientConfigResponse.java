package com.ixsavio.mail.config.client.model.api.getConfig;

/**
 * The response of the v1 client: the v2 response under its older name.
 */
public class GetClientConfigResponse extends com.ixsavio.mail.config.client.v2.model.api.getConfig.GetClientConfigResponse {
}
