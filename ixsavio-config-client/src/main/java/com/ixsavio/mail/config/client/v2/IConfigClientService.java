/*
 * Contract for the v2 mail config client: setWebServiceBaseURL points it at a server, and
 * getConfigIfUpdated sends a v2 GetClientConfigRequest and returns a response or throws
 * HttpException.
 */
package com.ixsavio.mail.config.client.v2;

import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.config.client.v2.model.api.getConfig.GetClientConfigRequest;
import com.ixsavio.mail.config.client.v2.model.api.getConfig.GetClientConfigResponse;

public interface IConfigClientService {
    public void setWebServiceBaseURL(String newWebServiceBaseURL);

    public GetClientConfigResponse getConfigIfUpdated(GetClientConfigRequest getClientConfigRequest) throws HttpException;
}
