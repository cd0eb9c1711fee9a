/*
 * A single shared instance maps service paths to their own HttpSender. Each call goes to the
 * sender whose path occurs in the URL, or to a default sender when none does. A request object is
 * serialized with a schema derived from its runtime class and posted. The reply bytes are decoded
 * into a new instance of the asked type.
 */
package com.ixsavio.mail.base.transport.service.impl;

import com.ixsavio.mail.base.transport.http.HttpSender;
import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.base.transport.http.model.HttpClientConfig;
import com.ixsavio.mail.base.transport.service.ITransportService;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtobufIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide transport: model objects go out and come back as protobuf, through the HTTP client
 * registered for the service path that the URL contains.
 */
public class TransportServiceImpl implements ITransportService {

    public static final String PROTOBUF_CONTENT_TYPE = "application/x-protobuf";

    private static final TransportServiceImpl INSTANCE = new TransportServiceImpl();

    /**
     * Filled by registerClient and read on every request without further locking.
     */
    private final Map<String, HttpSender> clients = new ConcurrentHashMap<String, HttpSender>();

    /**
     * Serves any URL that no registered path matches, with the default timeouts.
     */
    private final HttpSender defaultClient = new HttpSender("default");

    private TransportServiceImpl() {
    }

    public static TransportServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void registerClient(String serviceUrl, HttpClientConfig httpClientConfig) {
        // A second registration under the same path replaces the first sender.
        clients.put(serviceUrl, new HttpSender(serviceUrl, httpClientConfig));
    }

    @Override
    public <T> T executePostProtoBufRequest(String url, Object request, Map<String, String> headers,
            Class<T> responseType) throws HttpException {
        // Transport failures already arrive from post as HttpException; only decoding errors are
        // wrapped below.
        byte[] reply = getClient(url).post(url, toProtoBuf(request), PROTOBUF_CONTENT_TYPE, headers);
        try {
            return fromProtoBuf(reply, responseType);
        } catch (RuntimeException e) {
            throw new HttpException("Unable to read the response of " + url, e);
        }
    }

    private HttpSender getClient(String url) {
        for (Map.Entry<String, HttpSender> client : clients.entrySet()) {
            // This is a plain substring test: when more than one registered path occurs in the
            // URL, the map's iteration order decides which sender is returned.
            if (url.contains(client.getKey())) {
                return client.getValue();
            }
        }
        return defaultClient;
    }

    @SuppressWarnings("unchecked")
    public static byte[] toProtoBuf(Object message) {
        Schema<Object> schema = (Schema<Object>) RuntimeSchema.getSchema(message.getClass());
        // The schema comes from the object's runtime class, so a subclass writes its own fields
        // too; each call allocates a fresh buffer.
        return ProtobufIOUtil.toByteArray(message, schema, LinkedBuffer.allocate());
    }

    public static <T> T fromProtoBuf(byte[] data, Class<T> type) {
        Schema<T> schema = RuntimeSchema.getSchema(type);
        T message = schema.newMessage();
        // An empty reply is a valid message and leaves every field at the value the new instance
        // starts with.
        ProtobufIOUtil.mergeFrom(data, message, schema);
        return message;
    }
}
