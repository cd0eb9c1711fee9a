/*
 * Posts sent-mail statistics to a reporting server as a protobuf POST through a transport service.
 * The constructor registers an HTTP client config under the service path. setWebServiceBaseURL
 * must be called before posting, because the full URL is the base URL plus that path, and posting
 * without a base URL throws a client exception.
 */
package com.ixsavio.mail.report.client.impl;

import com.ixsavio.mail.base.transport.http.exception.HttpClientException;
import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.base.transport.http.model.HttpClientConfig;
import com.ixsavio.mail.base.transport.service.ITransportService;
import com.ixsavio.mail.base.transport.service.impl.TransportServiceImpl;
import com.ixsavio.mail.base.utils.StringUtils;
import com.ixsavio.mail.report.client.IReportClientService;
import com.ixsavio.mail.report.client.model.api.postStats.PostSentMailStatsRequest;
import com.ixsavio.mail.report.client.model.api.postStats.PostSentMailStatsResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportClientServiceImpl implements IReportClientService {

    private static final Logger LOG             			= LoggerFactory.getLogger(ReportClientServiceImpl.class);
    private static final String SERVICE_URL       			= "/service/mail-report/";
    
    private String webServiceBaseURL;
    private String webServiceURL;
    
    private ITransportService transportService  = TransportServiceImpl.getInstance();
    
    public ReportClientServiceImpl(HttpClientConfig httpClientConfig) {
        transportService.registerClient(SERVICE_URL, httpClientConfig);
    }
    
    @Override
    public void setWebServiceBaseURL(String newWebServiceBaseURL) {
    	LOG.debug("Modifying the reportingServer url from : " + webServiceBaseURL + ", to : " + newWebServiceBaseURL);
    	this.webServiceBaseURL = newWebServiceBaseURL;
    	webServiceURL = newWebServiceBaseURL + SERVICE_URL;
    	LOG.debug("Modified the reportingServer url to : " + webServiceBaseURL);
    }
    
    @Override
	public PostSentMailStatsResponse postSentMailStats(PostSentMailStatsRequest request) throws HttpException{
		// The service URL ends in a slash, so this gives
		// ".../service/mail-report/postTriggerMailStats".
		String url = getReportServerWebServiceURL() + "postTriggerMailStats";
		return transportService.executePostProtoBufRequest(url, request, null, PostSentMailStatsResponse.class);
	}

    /**
     * Only the base URL is checked: both fields are set together, so a non-empty base means the
     * full URL is built. A null or empty base throws.
     */
    private String getReportServerWebServiceURL() throws HttpClientException {
	    if (StringUtils.isEmpty(webServiceBaseURL)) {
	        throw new HttpClientException(HttpClientException.HttpClientErrorCode.BASE_URL_MISSING_EXCEPTION);
	    }
	    return webServiceURL;
    }
}
