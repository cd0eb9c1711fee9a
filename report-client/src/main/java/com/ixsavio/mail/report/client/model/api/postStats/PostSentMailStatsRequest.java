/*
 * Holds one SentMailStatsSRO, made when the request is created; with no setter, callers fill in
 * that instance through the getter.
 */
package com.ixsavio.mail.report.client.model.api.postStats;

import com.ixsavio.mail.report.client.model.SentMailStatsSRO;

public class PostSentMailStatsRequest {

    private SentMailStatsSRO sentMailStatsSRO = new SentMailStatsSRO();

    public SentMailStatsSRO getSentMailStatsSRO() {
        return sentMailStatsSRO;
    }
}
