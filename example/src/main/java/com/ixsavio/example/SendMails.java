package com.ixsavio.example;

import com.ixsavio.mail.client.model.Attachment;
import com.ixsavio.mail.client.model.EmailRequest;
import com.ixsavio.mail.client.service.exceptions.SendEmailException;
import com.ixsavio.mail.client.service.impl.EmailSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Example of a service that sends mail through the library. Arguments: client name and the config
 * server's base URL. Each line of standard input is one mail, "recipient|subject|text" with an
 * optional "|attachment file path"; for each it prints the request id or why it was refused.
 */
public class SendMails {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: SendMails <client name> <config server base URL>");
            System.exit(2);
        }
        // Must run before EmailSender.getInstance() below, which is only reached once init has
        // been given the client name and the config server URL.
        EmailSender.init(args[0], args[1]);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null;) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            EmailRequest emailRequest = new EmailRequest();
            // A non-blank line always splits into at least one field, so fields[0] exists.
            emailRequest.setTo(fields[0].trim());
            emailRequest.setSubject(fields.length > 1 ? fields[1] : null);
            emailRequest.setTextContent(fields.length > 2 ? fields[2] : null);
            emailRequest.setHtmlContent(fields.length > 2 ? "<p>" + fields[2] + "</p>" : null);
            emailRequest.setFromEmail("noreply@mailer.example");
            emailRequest.setFromName("Example Service");
            emailRequest.setReplyToEmail("support@mailer.example");
            emailRequest.setTriggerId("example-trigger");
            emailRequest.setTrackingRequired(true);
            if (fields.length > 3 && !fields[3].trim().isEmpty()) {
                // The attachment is added only when a fourth field is present and not blank.
                emailRequest.getAttachments().add(new Attachment(new File(fields[3].trim())));
            }
            try {
                System.out.println("sent " + emailRequest.getTo() + " : request id "
                        + EmailSender.getInstance().sendEmail(emailRequest).getRequestId());
            } catch (SendEmailException e) {
                // Only SendEmailException is reported per line; any other exception ends main.
                System.out.println("refused " + emailRequest.getTo() + " : " + e.getMessage());
            }
        }
        // Ends the ESP health monitors too; the shutdown hooks dump the sent-mail stats.
        System.exit(0);
    }
}
