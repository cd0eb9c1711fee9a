/*
 * Runs its own HttpServer that answers every request with a failed MailSendResponse carrying the
 * code in octaneErrorCode. It points the Octane DEFAULT account at that server, adds 901 to
 * throwExceptionErrorCodes, and calls OctaneService.sendEmail directly for each code. Code 401
 * must land in the SES store, 500 and 901 must throw SendEmailException quoting the response, and
 * Octane must still be choosable after them. Code 999 must land in SES and leave Octane
 * unchoosable, so the calls depend on this order.
 */
package com.ixsavio.mail.client.service.esp.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.ixsavio.mail.client.StandIns;
import com.ixsavio.mail.client.service.exceptions.SendEmailException;
import com.ixsavio.mail.client.service.impl.EmailSender;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OctaneErrorCodesTest {

    /**
     * Volatile because the HTTP handler reads it on the server's thread while the test thread
     * changes it between sends.
     */
    private static volatile int octaneErrorCode;

    /**
     * Octane answers with an error code: the switch of OctaneService and the configured code lists
     * decide whether to fall back to SES, throw, or disable Octane and fall back.
     */
    @Test
    public void octaneErrorCodesFallBackThrowOrDisable() throws Exception {
        // Bound to loopback on a system-chosen port; a backlog of 0 leaves the queue length to the
        // system default.
        HttpServer octane = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        octane.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Every reply is HTTP 200 with Success 0, so the failure shows only through
                // ErrorCode and Message in the XML body.
                byte[] body = ("<MailSendResponse><Success>0</Success><ErrorCode>" + octaneErrorCode
                        + "</ErrorCode><Message>failed</Message></MailSendResponse>").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        octane.start();
        // The returned config is edited before writeConfig and init, so the client starts with
        // this Octane URL and the extra code.
        JsonObject config = StandIns.startServers(1, 1);
        JsonObject octaneConfig = config.getAsJsonObject("octaneConfigSRO");
        StandIns.account(octaneConfig).addProperty("apiUrl", "http://127.0.0.1:" + octane.getAddress().getPort() + "/");
        octaneConfig.getAsJsonArray("throwExceptionErrorCodes").add(901);
        StandIns.writeConfig(config);
        EmailSender.init(StandIns.CLIENT, StandIns.baseUrl());
        OctaneService octaneService = OctaneService.getInstance();

        octaneErrorCode = 401;
        // With 401 the mail ends up in the SES store, so OctaneService fell back to SES.
        assertNotNull(StandIns.sesMail(octaneService.sendEmail(StandIns.request("a@example.com", "t"), true).getRequestId()));
        for (int code : new int[] { 500, 901 }) {
            octaneErrorCode = code;
            try {
                octaneService.sendEmail(StandIns.request("b@example.com", "t"), true);
                fail("no exception for error code " + code);
            } catch (SendEmailException expected) {
                // The exception message carries the Octane response body, including its Message
                // element.
                assertTrue(expected.getMessage().contains("<Message>failed</Message>"));
            }
        }
        // Codes 401, 500 and 901 leave Octane choosable.
        assertTrue(StandIns.isEnabled(ESPServiceFactory.ESP.OCTANE));
        octaneErrorCode = 999;
        // With 999 the mail still goes through SES, and this time Octane can no longer be chosen.
        assertNotNull(StandIns.sesMail(octaneService.sendEmail(StandIns.request("c@example.com", "t"), true).getRequestId()));
        assertFalse(StandIns.isEnabled(ESPServiceFactory.ESP.OCTANE));
        octane.stop(0);
    }
}
