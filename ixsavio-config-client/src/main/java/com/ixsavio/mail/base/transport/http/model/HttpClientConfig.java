package com.ixsavio.mail.base.transport.http.model;

/**
 * Timeouts, in milliseconds, of the HTTP client that a service registers.
 */
public class HttpClientConfig {

    /**
     * HttpURLConnection treats a timeout of 0 as waiting forever.
     */
    private int connectTimeout = 5000;
    private int readTimeout = 30000;

    public HttpClientConfig() {
    }

    /**
     * Both values are in milliseconds, for example 2000 and 10000.
     */
    public HttpClientConfig(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
