package com.ixsavio.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsavio.mail.base.transport.http.exception.HttpClientException;
import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.config.client.v2.model.ClientConfigSRO;
import com.ixsavio.mail.config.client.v2.model.SenderId;
import com.ixsavio.mail.report.client.IReportClientService;
import com.ixsavio.mail.report.client.impl.ReportClientServiceImpl;
import com.ixsavio.mail.report.client.model.SentMailStatsSRO;
import com.ixsavio.mail.report.client.model.api.postStats.PostSentMailStatsRequest;
import com.ixsavio.sms.config.client.impl.SMSConfigClientServiceImpl;
import com.ixsavio.sms.config.client.model.SMSClientConfigSRO;
import com.ixsavio.sms.config.client.model.api.getConfig.GetSMSClientConfigRequest;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The config, SMS-config and report clients against the stand-in servers and their data files.
 */
public class ClientsAgainstStandInTest {

    private static final File CLIENT_CONFIG = new File("data/client-config.json");
    private static StandInServer server;
    private static String baseUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(0, CLIENT_CONFIG, new File("data/sms-config.json"));
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void v2ClientGetsTheConfigOnlyWhenItIsNewer() throws Exception {
        com.ixsavio.mail.config.client.v2.impl.ConfigClientServiceImpl client = new com.ixsavio.mail.config.client.v2.impl.ConfigClientServiceImpl(null);
        client.setWebServiceBaseURL(baseUrl);

        ClientConfigSRO config = client.getConfigIfUpdated(
                new com.ixsavio.mail.config.client.v2.model.api.getConfig.GetClientConfigRequest("c1", null)).getClientConfig();
        assertEquals(CLIENT_CONFIG.lastModified(), config.getLastUpdated().getTime());
        assertEquals(10, config.getConfigReloadPeriod());
        assertEquals("octane-key", config.getOctaneConfigSRO().getAccountMap().get(SenderId.DEFAULT).getApiKey());
        assertEquals("track.localhost", config.getSesConfigSRO().getMailTrackerDomain());
        assertEquals(15, config.getReportConfigSRO().getSentMailStatsPublishPeriod());

        assertNull(client.getConfigIfUpdated(new com.ixsavio.mail.config.client.v2.model.api.getConfig.GetClientConfigRequest(
                "c1", config.getLastUpdated())).getClientConfig());
    }

    @Test
    public void v1ClientGetsTheSameConfig() throws Exception {
        com.ixsavio.mail.config.client.impl.ConfigClientServiceImpl client = new com.ixsavio.mail.config.client.impl.ConfigClientServiceImpl(null);
        client.setWebServiceBaseURL(baseUrl);

        ClientConfigSRO config = client.getConfigIfUpdated(
                new com.ixsavio.mail.config.client.model.api.getConfig.GetClientConfigRequest("c1", new Date(0))).getClientConfig();
        assertEquals("ses-key", config.getSesConfigSRO().getAccountMap().get(SenderId.DEFAULT).getApiKey());
        assertNull(client.getConfigIfUpdated(new com.ixsavio.mail.config.client.model.api.getConfig.GetClientConfigRequest(
                "c1", config.getLastUpdated())).getClientConfig());
    }

    @Test
    public void smsClientGetsTheSmsConfigOnlyWhenItIsNewer() throws Exception {
        SMSConfigClientServiceImpl client = new SMSConfigClientServiceImpl(null);
        client.setWebServiceBaseURL(baseUrl);

        SMSClientConfigSRO config = client.getConfigIfUpdated(new GetSMSClientConfigRequest("c1", null)).getSmsClientConfig();
        assertEquals("IXSAVIO", config.getProperties().get("senderName"));
        assertNull(client.getConfigIfUpdated(new GetSMSClientConfigRequest("c1", config.getLastUpdated()))
                .getSmsClientConfig());
    }

    @Test
    public void reportClientPostsSentMailStats() throws Exception {
        IReportClientService client = new ReportClientServiceImpl(null);
        client.setWebServiceBaseURL(baseUrl);
        PostSentMailStatsRequest request = new PostSentMailStatsRequest();
        SentMailStatsSRO stats = request.getSentMailStatsSRO();
        stats.setUniqId("id-1");
        stats.setClientName("c1");
        stats.setStartTime(new Date(1000));
        stats.setEndTime(new Date(2000));
        Map<String, Integer> sesStats = new HashMap<String, Integer>();
        sesStats.put("welcome", 3);
        stats.getEspSentStats().put("SES", sesStats);

        assertTrue(client.postSentMailStats(request).isSuccess());
        SentMailStatsSRO received = server.getReports().get(server.getReports().size() - 1);
        assertEquals("id-1", received.getUniqId());
        assertEquals(new Date(2000), received.getEndTime());
        assertEquals(Integer.valueOf(3), received.getEspSentStats().get("SES").get("welcome"));
    }

    @Test
    public void clientsRefuseToSendWithoutBaseUrlAndFailOnUnreachableServer() throws Exception {
        SMSConfigClientServiceImpl client = new SMSConfigClientServiceImpl(null);
        try {
            client.getConfigIfUpdated(new GetSMSClientConfigRequest("c1", null));
            fail("expected BASE_URL_MISSING_EXCEPTION");
        } catch (HttpClientException e) {
            assertEquals(HttpClientException.HttpClientErrorCode.BASE_URL_MISSING_EXCEPTION, e.getErrorCode());
        }

        IReportClientService reportClient = new ReportClientServiceImpl(null);
        reportClient.setWebServiceBaseURL("http://127.0.0.1:1");
        try {
            reportClient.postSentMailStats(new PostSentMailStatsRequest());
            fail("expected HttpException");
        } catch (HttpException e) {
            assertNotNull(e.getCause());
        }
    }
}
