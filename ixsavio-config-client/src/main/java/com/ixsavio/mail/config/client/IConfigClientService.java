/*
 * Contract for a mail config client: setWebServiceBaseURL points it at a server, and
 * getConfigIfUpdated sends a GetClientConfigRequest and returns a GetClientConfigResponse or
 * throws HttpException.
 */
package com.ixsavio.mail.config.client;

import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.config.client.model.api.getConfig.GetClientConfigRequest;
import com.ixsavio.mail.config.client.model.api.getConfig.GetClientConfigResponse;

public interface IConfigClientService {
    public void setWebServiceBaseURL(String newWebServiceBaseURL);

    public GetClientConfigResponse getConfigIfUpdated(GetClientConfigRequest getClientConfigRequest) throws HttpException;
}
