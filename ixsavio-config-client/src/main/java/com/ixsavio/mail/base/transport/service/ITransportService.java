package com.ixsavio.mail.base.transport.service;

import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.base.transport.http.model.HttpClientConfig;

import java.util.Map;

/**
 * Posts protobuf requests to the web services of the mail platform.
 */
public interface ITransportService {

    /**
     * Registers the HTTP client of the service under the path that its URLs contain; a null
     * config takes the default timeouts.
     */
    void registerClient(String serviceUrl, HttpClientConfig httpClientConfig);

    <T> T executePostProtoBufRequest(String url, Object request, Map<String, String> headers, Class<T> responseType)
            throws HttpException;
}
