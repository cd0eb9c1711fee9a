package com.ixsavio.mail.base.transport.http.exception;

/**
 * A request that the client refuses to send, such as one with no base URL set.
 */
public class HttpClientException extends HttpException {

    private static final long serialVersionUID = 6381410402283361805L;

    public enum HttpClientErrorCode {
        BASE_URL_MISSING_EXCEPTION
    }

    private final HttpClientErrorCode errorCode;

    public HttpClientException(HttpClientErrorCode errorCode) {
        // The message is the code's name, for example "BASE_URL_MISSING_EXCEPTION"; there is no
        // cause.
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public HttpClientErrorCode getErrorCode() {
        return errorCode;
    }
}
