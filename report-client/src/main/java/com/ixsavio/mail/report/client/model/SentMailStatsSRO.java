/*
 * Bean for one client's sent-mail counts over a time window, with a uniqId, the client name and
 * start and end times. SentMailStatsTest reads a count as getEspSentStats().get(esp).get(trigger)
 * from the reports the server received.
 */
package com.ixsavio.mail.report.client.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Mails a client sent between two times: counts by ESP name, then by trigger id.
 */
public class SentMailStatsSRO {

    private String uniqId;
    private String clientName;
    private Date startTime;
    private Date endTime;
    /**
     * Outer key is the ESP name, inner key the trigger id; it starts as an empty HashMap, so an
     * unfilled object has no ESP entries rather than null.
     */
    private Map<String, Map<String, Integer>> espSentStats = new HashMap<String, Map<String, Integer>>();

    public SentMailStatsSRO() {
    }

    /**
     * Keeps the given map object itself and leaves uniqId and clientName null until their setters
     * run.
     */
    public SentMailStatsSRO(Map<String, Map<String, Integer>> espSentStats, Date startTime, Date endTime) {
        this.espSentStats = espSentStats;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getUniqId() {
        return uniqId;
    }

    public void setUniqId(String uniqId) {
        this.uniqId = uniqId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Map<String, Map<String, Integer>> getEspSentStats() {
        return espSentStats;
    }

    public void setEspSentStats(Map<String, Map<String, Integer>> espSentStats) {
        this.espSentStats = espSentStats;
    }
}
