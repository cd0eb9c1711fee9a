/*
 * Sends two mails through SES with trigger welcome and waits until StandInServer has reports
 * adding up to 2 and the client's reports directory is empty. It then stops the server, sends a
 * third mail, and checks that its stats file appears and stays for 2.5 s while publishing cannot
 * succeed. A new StandInServer on the same port must then receive a count of 1 and the file must
 * be deleted.
 */
package com.ixsavio.mail.client.task;

import static org.junit.Assert.assertEquals;

import com.ixsavio.mail.client.StandIns;
import com.ixsavio.mail.client.service.impl.EmailSender;
import com.ixsavio.mail.report.client.model.SentMailStatsSRO;
import com.ixsavio.stubs.StandInServer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class SentMailStatsTest {

    @Test
    public void countsAreDumpedPublishedAndKeptWhileTheReportServerIsDown() throws Exception {
        // SES weight 1 and Octane 0 put the counts under SES, where waitForPublished looks.
        StandIns.start(1, 0);
        final File reports = new File(StandIns.home, ".mailClient/" + StandIns.CLIENT + "/reports");
        EmailSender.getInstance().sendEmail(StandIns.request("a@example.com", "welcome"));
        EmailSender.getInstance().sendEmail(StandIns.request("b@example.com", "welcome"));
        waitForPublished(StandIns.server, 2, reports);
        SentMailStatsSRO report = StandIns.server.getReports().get(0);
        assertEquals(StandIns.CLIENT, report.getClientName());

        int port = StandIns.server.getPort();
        StandIns.server.stop();
        EmailSender.getInstance().sendEmail(StandIns.request("c@example.com", "welcome"));
        StandIns.waitFor("a stats file", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reports.list().length == 1;
            }
        });
        // 2.5 s covers more than two one-second publish periods, so a file still present
        // afterwards was kept through the failed publishes.
        Thread.sleep(2500);
        assertEquals("kept while the report server is down", 1, reports.list().length);

        // Same port as before, because the client still uses that base URL for its report server.
        StandInServer restarted = new StandInServer(port, StandIns.configFile, new File("../stubs/data/sms-config.json"));
        restarted.start();
        waitForPublished(restarted, 1, reports);
        restarted.stop();
    }

    /**
     * Waits until the server has SES counts adding up to the expected number for the trigger, and
     * the files it accepted are deleted.
     */
    private static void waitForPublished(final StandInServer server, final int count, final File reports)
            throws Exception {
        StandIns.waitFor(count + " published mails", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int published = 0;
                for (SentMailStatsSRO stats : server.getReports()) {
                    Map<String, Integer> ses = stats.getEspSentStats().get("SES");
                    // Sums the welcome count under SES over every report received, with a report
                    // lacking SES adding 0; two reports of 1 and a single report of 2 both reach
                    // 2.
                    published += ses == null ? 0 : ses.get("welcome");
                }
                // The counts must have arrived and the directory must be empty, so only files the
                // server accepted count as gone.
                return published == count && reports.list().length == 0;
            }
        });
    }
}
