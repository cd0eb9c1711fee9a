/*
 * Takes one client through four config changes, with sentMailStatsDumpPeriod marking which config
 * is live. The value 7 comes from the edited data file on a periodic reload. The value 9 comes
 * from the hand-edited local copy config2, applied only by a JMX runNow while StandInServer is
 * down. Then 11 comes from a second StandInServer after updateWebServiceBaseURL, and 13 from a
 * config whose SES apiUrl is unusable, after which a plain send must still reach the SES store.
 * Each step builds on the previous one, so the order cannot change.
 */
package com.ixsavio.mail.client.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.JsonObject;
import com.ixsavio.mail.client.StandIns;
import com.ixsavio.mail.client.config.MailClientConfigurationManager;
import com.ixsavio.mail.client.service.impl.EmailSender;
import com.ixsavio.stubs.StandInServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class ConfigReloadTest {

    /**
     * Fetched when JUnit constructs the test, before init runs; the assertions rely on getInstance
     * returning the same object that init later configures.
     */
    private final MailClientConfigurationManager manager = MailClientConfigurationManager.getInstance();

    @Test
    public void reloadsEditedConfigFallsBackToTheLocalCopyOnJmxAndSwitchesServers() throws Exception {
        JsonObject config = StandIns.startServers(1, 1);
        StandIns.writeConfig(config);
        EmailSender.init(StandIns.CLIENT, StandIns.baseUrl());

        // The periodic reload picks up the edited data file.
        config.getAsJsonObject("reportConfigSRO").addProperty("sentMailStatsDumpPeriod", 7);
        StandIns.writeConfig(config);
        waitForDumpPeriod(7);

        // With the config server down, reloads keep the config; a JMX runNow applies the local copy.
        StandIns.server.stop();
        File localCopy = new File(StandIns.home, ".mailClient/" + StandIns.CLIENT + "/config2");
        String json = new String(Files.readAllBytes(localCopy.toPath()), StandardCharsets.UTF_8);
        // A plain text replace that needs the key and 7 written with no space after the colon; if
        // the text differs nothing changes and waitForDumpPeriod(9) times out.
        Files.write(localCopy.toPath(), json.replace("\"sentMailStatsDumpPeriod\":7", "\"sentMailStatsDumpPeriod\":9")
                .getBytes(StandardCharsets.UTF_8));
        // 2.5 s covers more than two one-second reload periods, so keeping 7 shows the failing
        // reloads did not apply the edited local copy.
        Thread.sleep(2500);
        assertEquals(7, manager.getSentMailStatsDumpPeriod());
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName reloader = mbs.queryNames(new ObjectName("com.ixsavio.mail.client.task:type=MailConfigReloader_*"), null)
                .iterator().next();
        // runNow takes no arguments, hence null for both params and signature.
        mbs.invoke(reloader, "runNow", null, null);
        waitForDumpPeriod(9);
        // Checks an SES account key from the data file; iterator().next() takes any account in the
        // map.
        assertEquals("ses-key", manager.getSesConfigSRO().getAccountMap().values().iterator().next().getApiKey());

        // Another config server.
        config.getAsJsonObject("reportConfigSRO").addProperty("sentMailStatsDumpPeriod", 11);
        StandIns.writeConfig(config);
        StandInServer other = new StandInServer(0, StandIns.configFile, new File("../stubs/data/sms-config.json"));
        other.start();
        // Both servers serve the same configFile, but the first one is stopped, so 11 can only
        // arrive through the new URL.
        EmailSender.getInstance().updateWebServiceBaseURL("http://127.0.0.1:" + other.getPort());
        waitForDumpPeriod(11);

        // An SES endpoint that the SES client refuses leaves the working client in use.
        StandIns.account(config.getAsJsonObject("sesConfigSRO")).addProperty("apiUrl", "http://bad endpoint");
        config.getAsJsonObject("reportConfigSRO").addProperty("sentMailStatsDumpPeriod", 13);
        StandIns.writeConfig(config);
        waitForDumpPeriod(13);
        // Taking the manager's monitor waits until any listener run holding it ends, so the send
        // below sees what the listeners did with the new config.
        synchronized (manager) {
            // The listeners of the new config run while the manager is locked.
        }
        String requestId = EmailSender.getInstance().sendEmail(StandIns.request("ann@example.com", "t")).getRequestId();
        assertNotNull(StandIns.sesMail(requestId));
        other.stop();
    }

    /**
     * Waits through StandIns.waitFor, up to 20 s, for the marker value to appear.
     */
    private void waitForDumpPeriod(final int period) throws Exception {
        StandIns.waitFor("dump period " + period, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.getSentMailStatsDumpPeriod() == period;
            }
        });
    }
}
