/*
 * With SES weight 0 and Octane weight 1, a tracked HTML mail must be the only mail StandInServer
 * recorded for Octane.
 */
package com.ixsavio.mail.client.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsavio.mail.client.StandIns;
import com.ixsavio.mail.client.model.EmailRequest;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SES has weight 0, so a mail that wants tracking goes through Octane.
 */
public class SendThroughOctaneTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIns.start(0, 1);
    }

    @Test
    public void trackedMailGoesThroughOctane() throws Exception {
        EmailRequest emailRequest = StandIns.request("dan@example.com", "welcome");
        emailRequest.setHtmlContent("<b>Welcome</b>");
        emailRequest.setTrackingRequired(true);

        String requestId = EmailSender.getInstance().sendEmail(emailRequest).getRequestId();

        // 36 characters of hex digits and dashes, the length of a UUID in its usual text form.
        assertTrue(requestId, requestId.matches("[0-9a-f-]{36}"));
        // StandInServer records each Octane mail as the to address, subject and trigger id joined
        // by a spaced bar.
        assertEquals(Collections.singletonList("dan@example.com | Subject for dan@example.com | welcome"),
                StandIns.server.getOctaneMails());
    }
}
