/*
 * Process-wide entry point for sending mail. init must run once, with a non-empty client name and
 * config server URL, before any instance method is used. It records the client name, creates the
 * stats reporter, starts the config reloader and registers that reloader as a JMX MBean, with a
 * shutdown hook that unregisters it. After that, sendEmail rejects malformed requests through
 * validate and hands each request to an ESP service from ESPServiceFactory, chosen by attachments
 * and tracking. The volatile initialized flag is the shared state every public method checks.
 */
package com.ixsavio.mail.client.service.impl;

import com.ixsavio.mail.base.utils.StringUtils;
import com.ixsavio.mail.base.utils.ValidatorUtils;
import com.ixsavio.mail.client.config.MailClientConfigurationManager;
import com.ixsavio.mail.client.model.EmailRequest;
import com.ixsavio.mail.client.model.EmailResponse;
import com.ixsavio.mail.client.service.esp.impl.ESPServiceFactory;
import com.ixsavio.mail.client.service.exceptions.InitializationException;
import com.ixsavio.mail.client.service.exceptions.SendEmailException;
import com.ixsavio.mail.client.task.ESPSentMailStatsReporter;
import com.ixsavio.mail.client.task.MailConfigReloader;

import java.lang.management.ManagementFactory;
import java.util.Date;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailSender {

    private static final Logger LOG = LoggerFactory.getLogger(EmailSender.class);

    /**
     * Stays null until init succeeds, so getInstance returns null before then.
     */
    private static EmailSender _instance = null;
    /**
     * Volatile so that a thread reading true without the lock also sees the _instance written just
     * before it.
     */
    private static volatile boolean initialized = false;
    private final static MailConfigReloader mailConfigReloader = MailConfigReloader.getInstance();

    private EmailSender() {
    }

    public static EmailSender getInstance() {
        return _instance;
    }

    public static void init(String clientName, String configServerBaseServiceUrl) throws InitializationException {
        LOG.info("Initializing EmailSender...");

        if (StringUtils.isEmpty(clientName)) {
            throw new IllegalArgumentException("Client name can't be empty");
        }
        if (StringUtils.isEmpty(configServerBaseServiceUrl)) {
            throw new IllegalArgumentException("ConfigServer base service url can't be empty");
        }
        // The unlocked check fails fast, and the check inside the lock catches a caller that raced
        // past it, so a second init throws IllegalStateException either way.
        if (!initialized) {
            synchronized (EmailSender.class) {
                if (initialized) {
                    throw new IllegalStateException("EmailSender already initialized...");
                }
                try {
                    MailClientConfigurationManager.getInstance().updateClientName(clientName);
                    // Called only to create the reporter singleton, whose constructor builds the
                    // reports folder, listeners and shutdown hook.
                    ESPSentMailStatsReporter.getInstance();
                    mailConfigReloader.initialize(configServerBaseServiceUrl);
                    final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
                    final ObjectName name = new ObjectName(
                            "com.ixsavio.mail.client.task:type=MailConfigReloader_" + new Date().getTime());
                    mbs.registerMBean(mailConfigReloader, name);
                    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                mbs.unregisterMBean(name);
                            } catch (Exception e) {
                                LOG.error("Error while unregistering MBean", e);
                            }
                        }
                    }, "sdHook-MBeanUnregisterer"));
                } catch (Exception e) {
                    throw new InitializationException(e);
                }
                _instance = new EmailSender();
                initialized = true;
            }
            LOG.info("Initialized EmailSender...");
        } else {
            throw new IllegalStateException("EmailSender already initialized...");
        }

    }

    public void updateWebServiceBaseURL(String webServiceUrl) {
        this.checkIfInitialized();
        mailConfigReloader.updateWebServiceBaseURL(webServiceUrl);
    }

    public EmailResponse sendEmail(EmailRequest emailRequest) throws SendEmailException {
        LOG.info("Email request received");
        this.checkIfInitialized();
        this.validate(emailRequest);

        EmailResponse emailResponse;
        // Only requests with no attachments and tracking on go to the factory's default service;
        // every other request gets a service that is not OCTANE.
        if (emailRequest.getAttachments().isEmpty() && emailRequest.isTrackingRequired()) {
            emailResponse = ESPServiceFactory.getInstance().getEspService().sendEmail(emailRequest, true);
        } else {
            emailResponse = ESPServiceFactory.getInstance().getEspServiceOtherThan(ESPServiceFactory.ESP.OCTANE).sendEmail(emailRequest, true);
        }

        LOG.info("Email request processed");
        return emailResponse;

    }

    private void checkIfInitialized() {
        if (!initialized) {
            throw new IllegalStateException("EmailSender not initialized...");
        }
    }

    /**
     * Checks run in order and the first failure throws. getAttachments must not return null,
     * because contains would then throw. The reply-to address is required like the others, and at
     * least one of text or HTML content must be non-empty.
     */
    private void validate(EmailRequest emailRequest) throws SendEmailException {
        LOG.debug("Validating the email request");
        if (!ValidatorUtils.isEmailPatternValid(emailRequest.getTo())) {
            throw new SendEmailException("Invalid 'to' address.");
        }

        if (StringUtils.isEmpty(emailRequest.getTriggerId())) {
            throw new SendEmailException("Missing 'triggerId' field.");
        }

        if (!ValidatorUtils.isEmailPatternValid(emailRequest.getFromEmail())) {
            throw new SendEmailException("Invalid 'from email' address.");
        }

        if (StringUtils.isEmpty(emailRequest.getFromName())) {
            throw new SendEmailException("Missing 'from name' field.");
        }

        if (!ValidatorUtils.isEmailPatternValid(emailRequest.getReplyToEmail())) {
            throw new SendEmailException("Invalid 'reply to' address.");
        }

        if (StringUtils.isEmpty(emailRequest.getSubject())) {
            throw new SendEmailException("Missing 'subject' field.");
        }

        if (StringUtils.isEmpty(emailRequest.getTextContent())
                && StringUtils.isEmpty(emailRequest.getHtmlContent())) {
            throw new SendEmailException(
                    "Missing 'content' fields, request should contain atleast one type of content.");
        }

        if (emailRequest.getAttachments().contains(null)) {
            throw new SendEmailException("Attachment can't be null.");
        }
        LOG.debug("Validated the email request");
    }

    /**
     * Always throws, so the singleton can't be copied this way.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
