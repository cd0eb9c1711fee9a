/*
 * Starts with SES weighted 1000 and Octane 1, then stops SesProcess and checks that an untracked
 * and a tracked mail both land in Octane. After SES restarts, its one-second health check must
 * make it choosable again, and the next mail must reach the SES store.
 */
package com.ixsavio.mail.client.service.esp.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixsavio.mail.client.StandIns;
import com.ixsavio.mail.client.model.EmailRequest;
import com.ixsavio.mail.client.service.impl.EmailSender;

import java.util.concurrent.Callable;

import org.junit.Test;

public class FailoverAndHealthMonitorTest {

    @Test
    public void failingSesIsDisabledUntilItsHealthCheckSucceeds() throws Exception {
        StandIns.start(1000, 1);
        // Stopped after init but before the first send.
        StandIns.ses.stop();

        // Without tracking the mail is for SES; SES is down, so Octane sends it.
        String requestId = EmailSender.getInstance().sendEmail(StandIns.request("eve@example.com", "t1")).getRequestId();
        assertTrue(requestId, StandIns.server.getOctaneMails().get(0).startsWith("eve@example.com"));

        // SES is disabled: a tracked mail goes through Octane whatever the weights.
        EmailRequest tracked = StandIns.request("fay@example.com", "t2");
        tracked.setTrackingRequired(true);
        EmailSender.getInstance().sendEmail(tracked);
        // Two Octane mails now: the untracked one and this tracked one.
        assertEquals(2, StandIns.server.getOctaneMails().size());

        StandIns.ses.start();
        // Polls isEnabled for up to 20 s; StandIns set the health check period to 1 s.
        StandIns.waitFor("the health check mail", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return StandIns.isEnabled(ESPServiceFactory.ESP.SES);
            }
        });
        String sesRequestId = EmailSender.getInstance().sendEmail(StandIns.request("gil@example.com", "t3")).getRequestId();
        assertNotNull(StandIns.sesMail(sesRequestId));
    }

}
