/*
 * Adds four lists of Octane error codes to the inherited ESP settings, one list per way of
 * handling a code: send through the other ESP, throw, or do either after starting a monitor.
 */
package com.ixsavio.mail.config.client.v2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Octane config: what to do on Octane error codes that the client does not know.
 */
public class OctaneConfigSRO extends ESPConfigSRO {

    /**
     * The lists start empty, and the getters return these live lists, so changing a returned list
     * changes this config.
     */
    private List<Integer> sendThroughOtherESPErrorCodes = new ArrayList<Integer>();
    private List<Integer> throwExceptionErrorCodes = new ArrayList<Integer>();
    private List<Integer> startMonitorAndthrowExceptionErrorCodes = new ArrayList<Integer>();
    private List<Integer> startMonitorAndSendThroughOtherESPErrorCodes = new ArrayList<Integer>();

    public List<Integer> getSendThroughOtherESPErrorCodes() {
        return sendThroughOtherESPErrorCodes;
    }

    public List<Integer> getThrowExceptionErrorCodes() {
        return throwExceptionErrorCodes;
    }

    public List<Integer> getStartMonitorAndthrowExceptionErrorCodes() {
        return startMonitorAndthrowExceptionErrorCodes;
    }

    public List<Integer> getStartMonitorAndSendThroughOtherESPErrorCodes() {
        return startMonitorAndSendThroughOtherESPErrorCodes;
    }
}
