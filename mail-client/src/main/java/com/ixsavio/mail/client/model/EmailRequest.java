/*
 * Mutable bean for one outgoing mail, filled through its setters and passed to
 * EmailSender.sendEmail, which picks an ESP for it and validates it. The tests show refusals for
 * an invalid to address, an empty subject and a request with neither text nor HTML content.
 * Besides addresses and content it carries the trigger id that sent-mail counts are keyed by, a
 * sender id matching the keys of an ESP's account map, a tracking flag and the attachment list.
 */
package com.ixsavio.mail.client.model;

import com.ixsavio.mail.config.client.v2.model.SenderId;

import java.util.ArrayList;
import java.util.List;

/**
 * One mail to send: addresses, subject, text and/or HTML content, the trigger id it is counted
 * under, and its attachments.
 */
public class EmailRequest {

    private String to;
    private String bCC;
    private String fromEmail;
    private String fromName;
    private String replyToEmail;
    private String subject;
    private String textContent;
    private String htmlContent;
    /**
     * Sent mails are counted under this key per ESP; two SES sends with trigger welcome add up to
     * a welcome count of 2 under SES in the published stats.
     */
    private String triggerId;
    /**
     * Starts as SenderId.DEFAULT, so a request that never calls setSenderId uses the same key as
     * the DEFAULT entry of an ESP config's accountMap.
     */
    private SenderId senderId = SenderId.DEFAULT;
    /**
     * False unless set; the tests set it to get an HTML mail with an open-tracking image and
     * rewritten links.
     */
    private boolean trackingRequired;
    /**
     * Created empty so callers can add to the list returned by getAttachments without setting one
     * first; setAttachments swaps in the caller's own list object.
     */
    private List<Attachment> attachments = new ArrayList<Attachment>();

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getbCC() {
        return bCC;
    }

    public void setbCC(String bCC) {
        this.bCC = bCC;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getReplyToEmail() {
        return replyToEmail;
    }

    public void setReplyToEmail(String replyToEmail) {
        this.replyToEmail = replyToEmail;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public SenderId getSenderId() {
        return senderId;
    }

    public void setSenderId(SenderId senderId) {
        this.senderId = senderId;
    }

    public boolean isTrackingRequired() {
        return trackingRequired;
    }

    public void setTrackingRequired(boolean trackingRequired) {
        this.trackingRequired = trackingRequired;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }
}
