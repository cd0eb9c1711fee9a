/*
 * Takes EmailSender.init through its refusals and one successful start. An empty client name or a
 * null config server URL gives IllegalArgumentException. A URL where nothing listens, with no
 * local copy in the fresh home, gives InitializationException and leaves getInstance null. After a
 * successful init the manager holds the served Octane key and report URL, and the local copy
 * config2 holds the tracking host but not the Octane secret. One MailConfigReloader MBean must be
 * registered, and a repeated init is refused with IllegalStateException, so the failing calls must
 * come first.
 */
package com.ixsavio.mail.client.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsavio.mail.client.StandIns;
import com.ixsavio.mail.client.config.MailClientConfigurationManager;
import com.ixsavio.mail.client.service.exceptions.InitializationException;
import com.ixsavio.mail.config.client.v2.model.SenderId;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.management.ObjectName;

import org.junit.Test;

public class EmailSenderStartTest {

    @Test
    public void startsOnceWithTheConfigOfTheConfigServer() throws Exception {
        // Written before any init, so only the arguments and whether the server is reachable
        // decide each outcome.
        StandIns.writeConfig(StandIns.startServers(1, 1));
        try {
            EmailSender.init("", StandIns.baseUrl());
            fail("empty client name accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            EmailSender.init(StandIns.CLIENT, null);
            fail("empty config server url accepted");
        } catch (IllegalArgumentException expected) {
        }
        // No config server and no local copy: there is no config to start with.
        try {
            // freePort returns a port where nothing listens.
            EmailSender.init(StandIns.CLIENT, "http://127.0.0.1:" + StandIns.freePort());
            fail("started without a config");
        } catch (InitializationException expected) {
        }
        assertNull(EmailSender.getInstance());

        EmailSender.init(StandIns.CLIENT, StandIns.baseUrl());
        assertNotNull(EmailSender.getInstance());

        MailClientConfigurationManager manager = MailClientConfigurationManager.getInstance();
        assertEquals("octane-key", manager.getOctaneConfigSRO().getAccountMap().get(SenderId.DEFAULT).getApiKey());
        assertEquals(StandIns.baseUrl(), manager.getReportGeneratorWebServiceUrl());
        String localCopy = new String(Files.readAllBytes(
                new File(StandIns.home, ".mailClient/" + StandIns.CLIENT + "/config2").toPath()), StandardCharsets.UTF_8);
        assertTrue(localCopy.contains("track.localhost"));
        assertFalse("credentials stored in plain text", localCopy.contains("octane-secret"));
        // The wildcard matches reloader MBeans with any suffix; exactly one must be registered
        // after the single successful init.
        assertEquals(1, ManagementFactory.getPlatformMBeanServer()
                .queryNames(new ObjectName("com.ixsavio.mail.client.task:type=MailConfigReloader_*"), null).size());

        try {
            EmailSender.init(StandIns.CLIENT, StandIns.baseUrl());
            fail("second init accepted");
        } catch (IllegalStateException expected) {
        }
    }
}
