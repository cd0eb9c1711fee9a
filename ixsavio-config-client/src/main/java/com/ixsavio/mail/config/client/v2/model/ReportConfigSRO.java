package com.ixsavio.mail.config.client.v2.model;

/**
 * Where and how often sent-mail stats are dumped to files and published, periods in seconds.
 */
public class ReportConfigSRO {

    /**
     * Both periods are 0 when the server did not set them; there are no setters.
     */
    private int sentMailStatsDumpPeriod;
    private int sentMailStatsPublishPeriod;
    private String reportGeneratorWebServiceUrl;

    public int getSentMailStatsDumpPeriod() {
        return sentMailStatsDumpPeriod;
    }

    public int getSentMailStatsPublishPeriod() {
        return sentMailStatsPublishPeriod;
    }

    public String getReportGeneratorWebServiceUrl() {
        return reportGeneratorWebServiceUrl;
    }
}
