/*
 * Contract for an SMS config client: setWebServiceBaseURL points it at a server, and
 * getConfigIfUpdated sends a GetSMSClientConfigRequest and returns a GetSMSClientConfigResponse or
 * throws HttpException.
 */
package com.ixsavio.sms.config.client;

import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.sms.config.client.model.api.getConfig.GetSMSClientConfigRequest;
import com.ixsavio.sms.config.client.model.api.getConfig.GetSMSClientConfigResponse;

public interface ISMSConfigClientService {
    void setWebServiceBaseURL(String newWebServiceBaseURL);

    GetSMSClientConfigResponse getConfigIfUpdated(GetSMSClientConfigRequest getClientConfigRequest) throws HttpException;
}
