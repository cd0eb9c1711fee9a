package com.ixsavio.mail.report.client.model.api.postStats;

/**
 * Whether the report server recorded the posted stats.
 */
public class PostSentMailStatsResponse {

    /**
     * Defaults to false, so a response without this field reads as not recorded.
     */
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
