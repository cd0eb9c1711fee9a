/*
 * Fetches client configuration from a config server by sending a protobuf POST to its
 * getConfigIfUpdated endpoint through the transport service returned by
 * TransportServiceImpl.getInstance(). The constructor registers an HTTP client for the service
 * path. setWebServiceBaseURL must be called before any request, because the request builds its URL
 * from the stored value and throws when no base URL has been set.
 */
package com.ixsavio.mail.config.client.impl;

import com.ixsavio.mail.base.transport.http.exception.HttpClientException;
import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.base.transport.http.model.HttpClientConfig;
import com.ixsavio.mail.base.transport.service.ITransportService;
import com.ixsavio.mail.base.transport.service.impl.TransportServiceImpl;
import com.ixsavio.mail.base.utils.StringUtils;
import com.ixsavio.mail.config.client.IConfigClientService;
import com.ixsavio.mail.config.client.model.api.getConfig.GetClientConfigRequest;
import com.ixsavio.mail.config.client.model.api.getConfig.GetClientConfigResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigClientServiceImpl implements IConfigClientService {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigClientServiceImpl.class);

    private ITransportService transportService;
    private String webServiceBaseURL;
    private String webServiceURL;
    /**
     * Service path placed after the base URL. The constructor also registers the HTTP client under
     * this path.
     */
    private static final String SERVICE_URL = "/service/mail-config/V2/";

    public ConfigClientServiceImpl(HttpClientConfig httpClientConfig) {
        this.transportService = TransportServiceImpl.getInstance();
        transportService.registerClient(SERVICE_URL, httpClientConfig);
    }

    @Override
    public GetClientConfigResponse getConfigIfUpdated(GetClientConfigRequest getClientConfigRequest) throws HttpException {

        // Full endpoint: for base "B" this is "B/service/mail-config/V2/getConfigIfUpdated". A
        // missing base URL fails here, before any network call.
        String url = getConfigServerWebServiceURL() + "getConfigIfUpdated";

        return transportService.executePostProtoBufRequest(url,
                getClientConfigRequest, null, GetClientConfigResponse.class);
    }

    /* (non-Javadoc)
     * @see com.ixsavio.mail.config.client.IConfigClientService#setWebServiceBaseURL(java.lang.String)
     */
    @Override
    public void setWebServiceBaseURL(String newWebServiceBaseURL) {
        LOG.debug("Modifying the configserver url from : " + webServiceBaseURL + ", to : " + newWebServiceBaseURL);
        webServiceBaseURL = newWebServiceBaseURL;
        // The prefix is built once here, so each request only appends the operation name.
        webServiceURL = newWebServiceBaseURL + SERVICE_URL;
        LOG.debug("Modified the configserver url to : " + webServiceBaseURL);
    }

    private String getConfigServerWebServiceURL() throws HttpClientException {
        // Checks the base URL rather than webServiceURL, because an empty base still yields the
        // non-empty "/service/mail-config/V2/" and would pass the check.
        if (StringUtils.isEmpty(webServiceBaseURL)) {
            throw new HttpClientException(HttpClientException.HttpClientErrorCode.BASE_URL_MISSING_EXCEPTION);
        }
        return webServiceURL;
    }
}
