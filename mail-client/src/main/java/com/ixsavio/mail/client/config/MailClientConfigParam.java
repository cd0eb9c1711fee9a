package com.ixsavio.mail.client.config;

/**
 * The parts of the client config whose changes listeners are told of.
 */
public enum MailClientConfigParam {
    /**
     * updateClientConfigSRO notifies in this declaration order, so reordering the constants
     * changes the order listeners are called in.
     */
    SES_CONFIG, OCT_CONFIG, STATS_PUBLISH_PERIOD, STATS_DUMP_PERIOD, REPORT_GENERATOR_URL, CONFIG_RELOAD_PERIOD
}
