/*
 * Declares runNow as the management operation that queues a forced config reload.
 */
package com.ixsavio.mail.client.task;

public interface MailConfigReloaderMBean {
    void runNow();
}
