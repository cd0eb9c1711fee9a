package com.ixsavio.mail.config.client.v2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Amazon SES config: the tracker domain of opens and clicks, and what to do on SES error codes
 * that the client does not know.
 */
public class SESConfigSRO extends ESPConfigSRO {

    private String mailTrackerDomain;
    /**
     * Every list starts empty rather than null, so a config that never sets a list leaves it empty
     * and no code matches that action.
     */
    private List<String> sendThroughOtherESPErrorCodes = new ArrayList<String>();
    private List<String> throwExceptionErrorCodes = new ArrayList<String>();
    private List<String> startMonitorAndthrowExceptionErrorCodes = new ArrayList<String>();
    private List<String> startMonitorAndSendThroughOtherESPErrorCodes = new ArrayList<String>();

    public String getMailTrackerDomain() {
        return mailTrackerDomain;
    }

    /**
     * These getters return the lists themselves, not copies, so changes made through them change
     * this config.
     */
    public List<String> getSendThroughOtherESPErrorCodes() {
        return sendThroughOtherESPErrorCodes;
    }

    public List<String> getThrowExceptionErrorCodes() {
        return throwExceptionErrorCodes;
    }

    public List<String> getStartMonitorAndthrowExceptionErrorCodes() {
        return startMonitorAndthrowExceptionErrorCodes;
    }

    public List<String> getStartMonitorAndSendThroughOtherESPErrorCodes() {
        return startMonitorAndSendThroughOtherESPErrorCodes;
    }
}
