package com.ixsavio.mail.config.client.v2.model;

/**
 * The API key, password and URL of one account at an ESP.
 */
public class AccountCredentials {

    private String apiKey;
    private String apiPass;
    private String apiUrl;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiPass() {
        return apiPass;
    }

    public void setApiPass(String apiPass) {
        this.apiPass = apiPass;
    }

    public String getApiUrl() {
        // There is no setter; the value is set only by field-level deserialization.
        return apiUrl;
    }
}
