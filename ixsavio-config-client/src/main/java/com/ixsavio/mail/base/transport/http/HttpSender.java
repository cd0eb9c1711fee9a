/*
 * Sends one HTTP POST over HttpURLConnection and returns the whole answer body, as bytes from post
 * or as UTF-8 text from executePost. executePost encodes a map as a URL-encoded form and passes it
 * to post. post opens the connection with the config's timeouts, writes the body, checks the
 * status and reads the reply. Every failure comes out as an HttpException whose message starts
 * with the sender's name.
 */
package com.ixsavio.mail.base.transport.http;

import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.base.transport.http.model.HttpClientConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends HTTP POST requests for one named system; an unreachable server or a non-2xx answer is an
 * HttpException.
 */
public class HttpSender {

    /**
     * Starts every exception message, so a failure names the system it came from.
     */
    private final String name;
    private final HttpClientConfig httpClientConfig;

    public HttpSender(String name) {
        this(name, null);
    }

    public HttpSender(String name, HttpClientConfig httpClientConfig) {
        this.name = name;
        // A null config falls back to the HttpClientConfig defaults of 5000 ms to connect and
        // 30000 ms to read.
        this.httpClientConfig = httpClientConfig == null ? new HttpClientConfig() : httpClientConfig;
    }

    /**
     * Posts the params as a URL-encoded form and returns the body of the answer.
     */
    public String executePost(String url, Map<String, String> params) throws HttpException {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // The ampersand goes only between pairs, so an empty map posts an empty body;
                // pairs follow the map's iteration order.
                if (form.length() != 0) {
                    form.append('&');
                }
                // Keys and values are both encoded, so {a="x y", b="1&2"} becomes a=x+y&b=1%262.
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new HttpException(name + " : unable to encode the form", e);
        }
        byte[] body = post(url, form.toString().getBytes(StandardCharsets.UTF_8),
                "application/x-www-form-urlencoded; charset=UTF-8", null);
        return new String(body, StandardCharsets.UTF_8);
    }

    public byte[] post(String url, byte[] body, String contentType, Map<String, String> headers) throws HttpException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(httpClientConfig.getConnectTimeout());
            connection.setReadTimeout(httpClientConfig.getReadTimeout());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body);
            outputStream.close();
            // Blocks until the server answers, up to the read timeout.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                // HttpException is not an IOException, so this one passes through the catch below
                // unchanged.
                throw new HttpException(name + " : " + url + " answered with HTTP status " + status);
            }
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the body in 8192-byte chunks until end of stream, so the whole reply is held
            // in memory.
            for (int read; (read = inputStream.read(buffer)) != -1;) {
                reply.write(buffer, 0, read);
            }
            inputStream.close();
            return reply.toByteArray();
        } catch (IOException e) {
            // Also covers a malformed URL, a refused connection and a timeout, since each of these
            // is an IOException.
            throw new HttpException(name + " : unable to post to " + url, e);
        } finally {
            // Runs on success and on failure alike, whenever a connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
