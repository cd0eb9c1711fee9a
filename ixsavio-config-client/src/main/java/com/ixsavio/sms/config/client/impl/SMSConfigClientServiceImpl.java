/*
 * Retrieves SMS client configuration by sending a protobuf POST to the server's getConfigIfUpdated
 * endpoint through the transport service returned by TransportServiceImpl.getInstance(). The
 * constructor registers an HTTP client for the SMS service path. setWebServiceBaseURL must run
 * first, because each request reads the prefix it stores and throws HttpClientException when the
 * base URL is empty.
 */
package com.ixsavio.sms.config.client.impl;

import com.ixsavio.mail.base.transport.http.exception.HttpClientException;
import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.base.transport.http.model.HttpClientConfig;
import com.ixsavio.mail.base.transport.service.ITransportService;
import com.ixsavio.mail.base.transport.service.impl.TransportServiceImpl;
import com.ixsavio.mail.base.utils.StringUtils;
import com.ixsavio.sms.config.client.ISMSConfigClientService;
import com.ixsavio.sms.config.client.model.api.getConfig.GetSMSClientConfigRequest;
import com.ixsavio.sms.config.client.model.api.getConfig.GetSMSClientConfigResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMSConfigClientServiceImpl implements ISMSConfigClientService {

    private static final Logger LOG = LoggerFactory.getLogger(SMSConfigClientServiceImpl.class);

    private ITransportService transportService;
    private String webServiceBaseURL;
    private String webServiceURL;
    /**
     * SMS service path appended to the base URL. It is also the registration key passed to
     * registerClient.
     */
    private static final String SERVICE_URL = "/service/sms-config/";

    public SMSConfigClientServiceImpl(HttpClientConfig httpClientConfig) {
        this.transportService = TransportServiceImpl.getInstance();
        transportService.registerClient(SERVICE_URL, httpClientConfig);
    }

    @Override
    public void setWebServiceBaseURL(String newWebServiceBaseURL) {
        LOG.debug("Modifying the configserver url from : " + webServiceBaseURL + ", to : " + newWebServiceBaseURL);
        webServiceBaseURL = newWebServiceBaseURL;
        // Stores the combined prefix, for example "B/service/sms-config/" for base "B", so
        // requests only add the operation name.
        webServiceURL = newWebServiceBaseURL + SERVICE_URL;
        LOG.debug("Modified the configserver url to : " + webServiceBaseURL);
    }

    @Override
    public GetSMSClientConfigResponse getConfigIfUpdated(GetSMSClientConfigRequest getClientConfigRequest) throws HttpException {
        // Yields "B/service/sms-config/getConfigIfUpdated" for base "B". With no base URL set,
        // this throws before any request is sent.
        String url = getConfigServerWebServiceURL() + "getConfigIfUpdated";

        return transportService.executePostProtoBufRequest(url,
            getClientConfigRequest, null, GetSMSClientConfigResponse.class);
    }

    private String getConfigServerWebServiceURL() throws HttpClientException {
        // Guards on the base URL because webServiceURL is never empty once set, even for an empty
        // base.
        if (StringUtils.isEmpty(webServiceBaseURL)) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCode.BASE_URL_MISSING_EXCEPTION);
        }
        return webServiceURL;
    }

}
