/*
 * Fetches v2 client configuration by sending a protobuf POST to the server's getConfigIfUpdated
 * endpoint through the transport service from TransportServiceImpl.getInstance(). Construction
 * registers an HTTP client for the service path. The base URL stored by setWebServiceBaseURL is
 * needed before any request, because requests read the prefix derived from it and throw
 * HttpClientException with BASE_URL_MISSING_EXCEPTION when it is empty.
 */
package com.ixsavio.mail.config.client.v2.impl;

import com.ixsavio.mail.base.transport.http.exception.HttpClientException;
import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.base.transport.http.model.HttpClientConfig;
import com.ixsavio.mail.base.transport.service.ITransportService;
import com.ixsavio.mail.base.transport.service.impl.TransportServiceImpl;
import com.ixsavio.mail.base.utils.StringUtils;
import com.ixsavio.mail.config.client.v2.IConfigClientService;
import com.ixsavio.mail.config.client.v2.model.api.getConfig.GetClientConfigRequest;
import com.ixsavio.mail.config.client.v2.model.api.getConfig.GetClientConfigResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigClientServiceImpl implements IConfigClientService {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigClientServiceImpl.class);

    private ITransportService transportService;
    private String webServiceBaseURL;
    private String webServiceURL;
    /**
     * Path appended to the base URL. It is also the key under which the constructor registers the
     * HTTP client configuration.
     */
    private static final String SERVICE_URL = "/service/mail-config/V2/";

    public ConfigClientServiceImpl(HttpClientConfig httpClientConfig) {
        this.transportService = TransportServiceImpl.getInstance();
        transportService.registerClient(SERVICE_URL, httpClientConfig);
    }

    @Override
    public GetClientConfigResponse getConfigIfUpdated(GetClientConfigRequest getClientConfigRequest) throws HttpException {

        // For base "B" this gives "B/service/mail-config/V2/getConfigIfUpdated". The v2 request
        // and response model types are used for the call.
        String url = getConfigServerWebServiceURL() + "getConfigIfUpdated";

        return transportService.executePostProtoBufRequest(url,
                getClientConfigRequest, null, GetClientConfigResponse.class);
    }

    /* (non-Javadoc)
     * @see com.ixsavio.mail.config.client.v2.IConfigClientService#setWebServiceBaseURL(java.lang.String)
     */
    @Override
    public void setWebServiceBaseURL(String newWebServiceBaseURL) {
        LOG.debug("Modifying the configserver url from : " + webServiceBaseURL + ", to : " + newWebServiceBaseURL);
        webServiceBaseURL = newWebServiceBaseURL;
        // Caches the base URL plus the service path so each request needs only one concatenation.
        webServiceURL = newWebServiceBaseURL + SERVICE_URL;
        LOG.debug("Modified the configserver url to : " + webServiceBaseURL);
    }

    private String getConfigServerWebServiceURL() throws HttpClientException {
        // Tests the base URL and not webServiceURL, since concatenating an empty base still
        // produces the non-empty "/service/mail-config/V2/".
        if (StringUtils.isEmpty(webServiceBaseURL)) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCode.BASE_URL_MISSING_EXCEPTION);
        }
        return webServiceURL;
    }
}
