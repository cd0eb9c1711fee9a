package com.ixsavio.stubs;

import com.google.gson.Gson;
import com.ixsavio.mail.base.transport.service.impl.TransportServiceImpl;
import com.ixsavio.mail.base.utils.XMLParser;
import com.ixsavio.mail.config.client.v2.model.AccountCredentials;
import com.ixsavio.mail.config.client.v2.model.ClientConfigSRO;
import com.ixsavio.mail.config.client.v2.model.api.getConfig.GetClientConfigRequest;
import com.ixsavio.mail.config.client.v2.model.api.getConfig.GetClientConfigResponse;
import com.ixsavio.mail.report.client.model.SentMailStatsSRO;
import com.ixsavio.mail.report.client.model.api.postStats.PostSentMailStatsRequest;
import com.ixsavio.mail.report.client.model.api.postStats.PostSentMailStatsResponse;
import com.ixsavio.sms.config.client.model.SMSClientConfigSRO;
import com.ixsavio.sms.config.client.model.api.getConfig.GetSMSClientConfigRequest;
import com.ixsavio.sms.config.client.model.api.getConfig.GetSMSClientConfigResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the outside servers of the mail client, on one localhost port. Not the real
 * servers: it serves
 * <ul>
 * <li>the config server: mail config (v1 and v2 clients) and SMS config, read from JSON data files,
 * given when the file was modified after the request's lastUpdated;</li>
 * <li>the report server: records the sent-mail stats posted to it and accepts them;</li>
 * <li>Octane: checks the credentials of a MailSend request against the Octane accounts of the
 * config data file and records the mail.</li>
 * </ul>
 */
public class StandInServer {

    private static final Logger LOG = LoggerFactory.getLogger(StandInServer.class);

    public static final String OCTANE_PATH = "/octane/mailSend";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final File clientConfigFile;
    private final File smsConfigFile;
    private final List<String> octaneMails = new CopyOnWriteArrayList<String>();
    private final List<SentMailStatsSRO> reports = new CopyOnWriteArrayList<SentMailStatsSRO>();

    private interface ProtoBufService<Q> {
        Object answer(Q request) throws IOException;
    }

    public StandInServer(int port, File clientConfigFile, File smsConfigFile) throws IOException {
        this.clientConfigFile = clientConfigFile;
        this.smsConfigFile = smsConfigFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/service/mail-config/V2/getConfigIfUpdated",
                protoBuf(GetClientConfigRequest.class, new ProtoBufService<GetClientConfigRequest>() {
                    @Override
                    public Object answer(GetClientConfigRequest request) throws IOException {
                        return getClientConfig(request);
                    }
                }));
        server.createContext("/service/sms-config/getConfigIfUpdated",
                protoBuf(GetSMSClientConfigRequest.class, new ProtoBufService<GetSMSClientConfigRequest>() {
                    @Override
                    public Object answer(GetSMSClientConfigRequest request) throws IOException {
                        return getSMSClientConfig(request);
                    }
                }));
        server.createContext("/service/mail-report/postTriggerMailStats",
                protoBuf(PostSentMailStatsRequest.class, new ProtoBufService<PostSentMailStatsRequest>() {
                    @Override
                    public Object answer(PostSentMailStatsRequest request) {
                        return postSentMailStats(request);
                    }
                }));
        server.createContext(OCTANE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String form = new String(readBody(exchange), StandardCharsets.UTF_8);
                reply(exchange, 200, "text/xml", octaneMailSend(form).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public void start() {
        server.start();
        System.out.println("Stand-in servers listening on http://127.0.0.1:" + getPort());
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The mails Octane accepted, each as "recipient | subject | trigger id".
     */
    public List<String> getOctaneMails() {
        return octaneMails;
    }

    public List<SentMailStatsSRO> getReports() {
        return reports;
    }

    private GetClientConfigResponse getClientConfig(GetClientConfigRequest request) throws IOException {
        GetClientConfigResponse response = new GetClientConfigResponse();
        Date modified = new Date(clientConfigFile.lastModified());
        if (request.getLastUpdated() == null || modified.after(request.getLastUpdated())) {
            ClientConfigSRO clientConfig = readClientConfig();
            clientConfig.setLastUpdated(modified);
            response.setClientConfig(clientConfig);
        }
        System.out.println("Config server: mail config of " + request.getClientName() + " since " + request.getLastUpdated()
                + (response.getClientConfig() == null ? " : not changed" : " : sent, modified " + modified));
        return response;
    }

    private GetSMSClientConfigResponse getSMSClientConfig(GetSMSClientConfigRequest request) throws IOException {
        GetSMSClientConfigResponse response = new GetSMSClientConfigResponse();
        Date modified = new Date(smsConfigFile.lastModified());
        if (request.getLastUpdated() == null || modified.after(request.getLastUpdated())) {
            SMSClientConfigSRO smsClientConfig = gson.fromJson(read(smsConfigFile), SMSClientConfigSRO.class);
            smsClientConfig.setLastUpdated(modified);
            response.setSmsClientConfig(smsClientConfig);
        }
        System.out.println("Config server: SMS config of " + request.getClientName() + " since " + request.getLastUpdated()
                + (response.getSmsClientConfig() == null ? " : not changed" : " : sent, modified " + modified));
        return response;
    }

    private PostSentMailStatsResponse postSentMailStats(PostSentMailStatsRequest request) {
        SentMailStatsSRO stats = request.getSentMailStatsSRO();
        reports.add(stats);
        System.out.println("Report server: client " + stats.getClientName() + ", id " + stats.getUniqId() + ", from "
                + stats.getStartTime() + " to " + stats.getEndTime() + ", sent " + stats.getEspSentStats());
        PostSentMailStatsResponse response = new PostSentMailStatsResponse();
        response.setSuccess(true);
        return response;
    }

    /**
     * Takes the form field xmlData, a MailSend document, and answers Success 1 with a new
     * RequestID, or Success 0 with ErrorCode 401 when no Octane account has its ApiKey and
     * Password.
     */
    private String octaneMailSend(String form) throws IOException {
        String xmlData = null;
        for (String field : form.split("&")) {
            if (field.startsWith("xmlData=")) {
                xmlData = URLDecoder.decode(field.substring("xmlData=".length()), "UTF-8");
            }
        }
        if (xmlData == null) {
            return "<MailSendResponse><Success>0</Success><ErrorCode>400</ErrorCode>"
                    + "<Message>Missing xmlData</Message></MailSendResponse>";
        }
        XMLParser.Element mailSend = XMLParser.parse(xmlData);
        boolean authorized = false;
        for (AccountCredentials account : readClientConfig().getOctaneConfigSRO().getAccountMap().values()) {
            authorized |= account.getApiKey().equals(mailSend.get("ApiKey").text())
                    && account.getApiPass().equals(mailSend.get("Password").text());
        }
        if (!authorized) {
            System.out.println("Octane: refused a mail with wrong credentials");
            return "<MailSendResponse><Success>0</Success><ErrorCode>401</ErrorCode>"
                    + "<Message>Invalid ApiKey or Password</Message></MailSendResponse>";
        }
        XMLParser.Element request = mailSend.get("Request");
        String subject = new String(Base64.getDecoder().decode(request.get("Mail").get("Subject").text()),
                StandardCharsets.UTF_8);
        String mail = request.get("Recipients").get("Recipient").get("EmailId").text() + " | " + subject + " | "
                + request.get("RequestParams").get("TriggerId").text();
        String requestId = UUID.randomUUID().toString();
        octaneMails.add(mail);
        System.out.println("Octane: accepted mail " + requestId + " : " + mail);
        return "<MailSendResponse><Success>1</Success><RequestID>" + requestId + "</RequestID></MailSendResponse>";
    }

    private ClientConfigSRO readClientConfig() throws IOException {
        return gson.fromJson(read(clientConfigFile), ClientConfigSRO.class);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private <Q> HttpHandler protoBuf(final Class<Q> requestType, final ProtoBufService<Q> service) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    Object response = service.answer(TransportServiceImpl.fromProtoBuf(readBody(exchange), requestType));
                    reply(exchange, 200, TransportServiceImpl.PROTOBUF_CONTENT_TYPE,
                            TransportServiceImpl.toProtoBuf(response));
                } catch (Exception e) {
                    LOG.error("Error while serving " + exchange.getRequestURI(), e);
                    reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        };
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream inputStream = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = inputStream.read(buffer)) != -1;) {
            body.write(buffer, 0, read);
        }
        return body.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream outputStream = exchange.getResponseBody();
        outputStream.write(body);
        outputStream.close();
    }

    /**
     * Arguments: port (8090), mail config data file (stubs/data/client-config.json), SMS config
     * data file (stubs/data/sms-config.json), SES port (8005; 0 leaves SES out). Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File clientConfig = new File(args.length > 1 ? args[1] : "stubs/data/client-config.json");
        File smsConfig = new File(args.length > 2 ? args[2] : "stubs/data/sms-config.json");
        int sesPort = args.length > 3 ? Integer.parseInt(args[3]) : 8005;
        SesProcess ses = new SesProcess(sesPort);
        if (sesPort != 0) {
            ses.start();
            System.out.println("SES stand-in (aws-ses-v2-local) listening on " + ses.getEndpoint());
        }
        new StandInServer(port, clientConfig, smsConfig).start();
    }
}
