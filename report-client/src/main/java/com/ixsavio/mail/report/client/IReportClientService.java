package com.ixsavio.mail.report.client;

import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.report.client.model.api.postStats.PostSentMailStatsRequest;
import com.ixsavio.mail.report.client.model.api.postStats.PostSentMailStatsResponse;

public interface IReportClientService {
	
	/**
	 * Sets the reporting server base URL
	 * @param newWebServiceBaseURL  New Web service base URL
	 */
	void setWebServiceBaseURL(String newWebServiceBaseURL);			
	
	/**
	 * Posts sent-mail statistics to the reporting server; fails with an HttpException when no base
	 * URL has been set.
	 */
	PostSentMailStatsResponse postSentMailStats(PostSentMailStatsRequest request) throws HttpException;
	
}
