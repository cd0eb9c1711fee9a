/*
 * Base class for the ESP senders. It keeps per-sender credentials and initialization flags. When a
 * subclass reports a sending failure through disableAndStartMonitoringESP, it tells the registered
 * status listener the ESP is down and schedules a repeating health-check mail on a single-thread
 * executor. Each check sends through the subclass's own sendEmail, and the first success tells the
 * listener the ESP is restored and cancels the schedule. Both listeners must be registered before
 * a failure is reported or a send is counted, because they are called directly.
 */
package com.ixsavio.mail.client.service.esp.impl;

import com.ixsavio.mail.base.utils.StringUtils;
import com.ixsavio.mail.base.utils.ValidatorUtils;
import com.ixsavio.mail.client.config.MailClientConfigurationManager;
import com.ixsavio.mail.client.model.EmailRequest;
import com.ixsavio.mail.client.model.EmailResponse;
import com.ixsavio.mail.client.service.IESPService;
import com.ixsavio.mail.client.service.exceptions.SendEmailException;
import com.ixsavio.mail.config.client.v2.model.AccountCredentials;
import com.ixsavio.mail.config.client.v2.model.ESPConfigSRO;
import com.ixsavio.mail.config.client.v2.model.SenderId;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractESPService implements IESPService {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractESPService.class);

    private EspStatusListener espStatusListener;

    private MailSentListener mailSentListener;

    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    private ScheduledFuture<?> future;

    /**
     * Stops a second monitor from being scheduled; set true once the task is scheduled and set
     * back to false by stopESPMonitor.
     */
    private volatile Boolean espMonitorStarted = new Boolean(false);

    /**
     * Prefilled with empty credentials for every SenderId, so a lookup for any SenderId value
     * finds an entry until the whole map is replaced.
     */
    protected volatile Map<SenderId, AccountCredentials> accountMap = new HashMap<SenderId, AccountCredentials>();
    /**
     * Filled with false for every SenderId so isInitialized can unbox the lookup; setInitialized
     * only ever moves an entry from false to true.
     */
    protected volatile Map<SenderId, Boolean> initializationMap;

    protected int healthCheckPeriod;
    protected String healthCheckEmailId;
    protected String healthCheckTriggerId;

    public AbstractESPService() {
        for (SenderId senderId : SenderId.values()) {
            accountMap.put(senderId, new AccountCredentials());
        }
        initializationMap = new HashMap<SenderId, Boolean>();
        for (SenderId senderId : SenderId.values())
            initializationMap.put(senderId, false);

        // Defaults stay in force until updateHealthCheckConfiguration accepts new values; the
        // period is in seconds, because the schedule uses TimeUnit.SECONDS.
        this.healthCheckPeriod = 600;
        this.healthCheckEmailId = "healthcheck@mailer.example";
        this.healthCheckTriggerId = "health-check";
        // A single worker thread, so health checks for this ESP never overlap; the thread name
        // comes from the subclass's getESP.
        this.scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, getESP() + "-HC");
            }
        });

    }

    /**
     * ESPServiceFactory implements this to disable the ESP when monitoring starts and re-enable it
     * when a health check succeeds.
     */
    interface EspStatusListener {
        void notifyESPDown();

        void notifyESPRestored();
    }

    /**
     * Receives each sent mail's trigger id through notifyMailSentListener; ESPSentMailStatsStore
     * counts sends per ESP and trigger with it.
     */
    interface MailSentListener {
        void notify(String triggerId);
    }

    public abstract ESPServiceFactory.ESP getESP();

    public void registerEspStatusListener(EspStatusListener espStatusListener) {
        this.espStatusListener = espStatusListener;
    }

    public void registerMailSentListener(MailSentListener mailSentListener) {
        this.mailSentListener = mailSentListener;
    }

    /**
     * Each value is checked on its own: valid ones are applied even if another fails, and every
     * failure message is joined into one RuntimeException thrown at the end. Example: period 0
     * with a valid email and trigger id updates the email and trigger id, then throws for the
     * period.
     */
    protected final void updateHealthCheckConfiguration(ESPConfigSRO newEspConfigSRO) {
        StringBuilder sb = new StringBuilder();

        if (newEspConfigSRO.getHealthCheckPeriod() > 0) {
            this.healthCheckPeriod = newEspConfigSRO.getHealthCheckPeriod();
        } else {
            sb.append("HealthCheckPeriod cannot be less that 1.");
        }

        if (ValidatorUtils.isEmailPatternValid(newEspConfigSRO.getHealthCheckEmailId())) {
            this.healthCheckEmailId = newEspConfigSRO.getHealthCheckEmailId();
        } else {
            sb.append(" Cannot set invalid email id.");
        }

        if (StringUtils.isNotEmpty(newEspConfigSRO.getHealthCheckTriggerId())) {
            this.healthCheckTriggerId = newEspConfigSRO.getHealthCheckTriggerId();
        } else {
            sb.append(" Cannot set null values for health check trigger id.");
        }

        if (sb.length() != 0) {
            throw new RuntimeException(sb.toString());
        }
    }

    protected final void updateAPIConfiguration(SenderId senderId, AccountCredentials newCredentials) {
        this.accountMap.put(senderId, newCredentials);
    }

    /**
     * Replaces the whole map with the config's map rather than merging, so only senders present in
     * that map remain.
     */
    protected final void updateAPIConfiguration(ESPConfigSRO espConfigSRO) {

        this.accountMap = espConfigSRO.getAccountMap();
    }

    /**
     * Check, lock, check again, so concurrent failures schedule a single monitor. The first check
     * runs one full period after this call, not at once, and the message goes into every check
     * mail's body.
     */
    protected final void disableAndStartMonitoringESP(String message) {
        if (!espMonitorStarted) {
            synchronized (espMonitorStarted) {
                if (!espMonitorStarted) {
                    LOG.debug("Starting the health monitor for ESP : " + getESP() + " with a period of : "
                            + healthCheckPeriod + " secs.");
                    future =
                            scheduledThreadPoolExecutor.scheduleAtFixedRate(new ESPMonitorTask(message),
                                    healthCheckPeriod, healthCheckPeriod, TimeUnit.SECONDS);
                    espStatusListener.notifyESPDown();
                    espMonitorStarted = new Boolean(true);
                    LOG.info("Started the health monitor for ESP : " + getESP());
                } else {
                    LOG.debug("Health check already started for the esp : " + getESP());
                }
            }
        } else {
            LOG.debug("Health check already started for the esp : " + getESP());
        }
    }

    /**
     * Called by the monitor task after a successful check; cancel(false) lets the running check
     * finish, and clearing the flag lets a later failure start a new monitor.
     */
    private void stopESPMonitor() {
        if (espMonitorStarted) {
            LOG.debug("Ending the health monitor for ESP :" + getESP());
            future.cancel(false);
            espMonitorStarted = false;
            LOG.info("Ended the health monitor for ESP :" + getESP());
        }
    }

    protected final void notifyMailSentListener(String triggerId) {
        mailSentListener.notify(triggerId);
    }

    /**
     * Asks the factory for a weighted pick among the other enabled ESPs and sends without dynamic
     * content links; the factory throws IllegalStateException when none qualifies.
     */
    protected EmailResponse sendThroughOtherESP(EmailRequest emailRequest) throws SendEmailException {
        return ESPServiceFactory.getInstance().getEspServiceOtherThan(getESP()).sendEmail(emailRequest, false);
    }

    /**
     * Any exception while building or sending the check mail is logged and swallowed, so the
     * fixed-rate schedule keeps running; an exception escaping run would stop later executions.
     */
    private class ESPMonitorTask implements Runnable {

        private final Logger LOG = LoggerFactory.getLogger(ESPMonitorTask.class);
        private String message;

        public ESPMonitorTask(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            try {
                EmailRequest emailRequest = new EmailRequest();
                String content =
                        "Unable to send through ESP : " + getESP() + ", so checking for it's health. Message : "
                                + message;
                emailRequest.setTextContent(content);
                emailRequest.setHtmlContent(content);
                emailRequest.setFromEmail(healthCheckEmailId);
                emailRequest.setFromName("Health Monitor");
                emailRequest.setReplyToEmail(healthCheckEmailId);
                // The client name and current time make each check mail's subject distinct.
                emailRequest.setSubject(getESP() + " health check by the client "
                        + MailClientConfigurationManager.getInstance().getClientName() + " : " + new Date());
                emailRequest.setTo(healthCheckEmailId);
                emailRequest.setTriggerId(healthCheckTriggerId);
                LOG.debug("Sending health check mail to ESP : {}", getESP());
                sendEmail(emailRequest, false);
                LOG.debug("Enabling back the ESP as successful response received from ESP : {}", getESP());
                // Reached only when sendEmail returned without throwing, so the ESP is re-enabled
                // only on a real success.
                espStatusListener.notifyESPRestored();

                stopESPMonitor();

            } catch (Exception e) {
                LOG.error("Still failing to send email through {}", getESP(), e);
            }
        }
    }

    /**
     * Unboxes the stored Boolean; the constructor prefilled every SenderId, so the lookup is not
     * null.
     */
    public boolean isInitialized(SenderId senderId) {
        return initializationMap.get(senderId);
    }

    public void setInitialized(SenderId senderId) {
        if (!initializationMap.get(senderId))
            initializationMap.put(senderId, true);
    }

}
