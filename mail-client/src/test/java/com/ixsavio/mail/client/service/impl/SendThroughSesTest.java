/*
 * Octane is weighted 1000 to 1 over SES, yet a tracked HTML mail with an attachment must reach the
 * SES store. The stored mail must keep its subject and have HTML that opens with an image on the
 * configured tracking host. Its link must be rewritten to that host with added query parameters
 * ahead of the original one, and the attachment file name must be kept. The second test checks the
 * exact messages of SendEmailException for an invalid address, an empty subject and no content.
 */
package com.ixsavio.mail.client.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.ixsavio.mail.client.StandIns;
import com.ixsavio.mail.client.model.Attachment;
import com.ixsavio.mail.client.model.EmailRequest;
import com.ixsavio.mail.client.service.exceptions.SendEmailException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Octane weighs a thousand times more than SES, yet a mail with an attachment goes through SES.
 */
public class SendThroughSesTest {

    /**
     * Runs once for both tests; invalidFieldsAreRefused sends nothing, so the empty Octane list
     * holds whichever test runs first.
     */
    @BeforeClass
    public static void start() throws Exception {
        StandIns.start(1, 1000);
    }

    @Test
    public void attachmentMailGoesThroughSesWithOpenPixelAndTrackedLinks() throws Exception {
        EmailRequest emailRequest = StandIns.request("ann@example.com", "invoice");
        emailRequest.setHtmlContent("<p>See <a href=\"https://shop.example.org/offer?id=7\">the offer</a></p>");
        emailRequest.setTrackingRequired(true);
        // Written inside the temporary home from StandIns, so the file exists before sendEmail
        // reads it.
        File invoice = new File(StandIns.home, "invoice.txt");
        Files.write(invoice.toPath(), "total: 12".getBytes(StandardCharsets.UTF_8));
        // Works because getAttachments returns the live list that EmailRequest creates.
        emailRequest.getAttachments().add(new Attachment(invoice));

        String requestId = EmailSender.getInstance().sendEmail(emailRequest).getRequestId();

        JsonObject mail = StandIns.sesMail(requestId);
        assertNotNull("SES did not receive " + requestId, mail);
        assertEquals("Subject for ann@example.com", mail.get("subject").getAsString());
        String html = mail.getAsJsonObject("body").get("html").getAsString();
        // The HTML now begins with an image tag on the tracking host from the config, before the
        // original paragraph.
        assertTrue(html, html.startsWith("<img src=\"http://track.localhost/op/"));
        // The link keeps the path /offer but moves to the tracking host, with xc-trgId as the
        // first query parameter.
        assertTrue(html, html.contains("<a href=\"http://track.localhost/offer?xc-trgId="));
        assertTrue(html, html.contains("&xc-dom="));
        // The original parameter id=7 follows the added ones, joined with an ampersand.
        assertTrue(html, html.contains("&id=7\">the offer</a>"));
        assertEquals("invoice.txt",
                mail.getAsJsonArray("attachments").get(0).getAsJsonObject().get("filename").getAsString());
        assertTrue(StandIns.server.getOctaneMails().isEmpty());
    }

    @Test
    public void invalidFieldsAreRefused() throws Exception {
        EmailRequest badAddress = StandIns.request("not-an-address", "t");
        EmailRequest noSubject = StandIns.request("bob@example.com", "t");
        noSubject.setSubject("");
        EmailRequest noContent = StandIns.request("bob@example.com", "t");
        noContent.setTextContent(null);
        assertRefused(badAddress, "Invalid 'to' address.");
        assertRefused(noSubject, "Missing 'subject' field.");
        // Each message is compared with equals, so any change in wording, spacing or spelling of
        // the thrown message breaks this test.
        assertRefused(noContent, "Missing 'content' fields, request should contain atleast one type of content.");
    }

    private static void assertRefused(EmailRequest emailRequest, String message) {
        try {
            EmailSender.getInstance().sendEmail(emailRequest);
            fail("sent: " + message);
        } catch (SendEmailException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
