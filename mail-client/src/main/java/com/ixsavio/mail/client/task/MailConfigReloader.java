/*
 * Keeps the mail client's configuration current by polling a config server, with a per-client file
 * as fallback. initialize sets the server URL, runs one forced reload on the calling thread, then
 * schedules periodic reloads on a single daemon thread. A listener on the reload-period property
 * reschedules those reloads when the period changes. Each reload asks for config newer than the
 * manager's last-updated time, pushes any new config into the configuration manager and saves it
 * to the file with credentials encrypted. When the fetch fails, the file is decrypted, validated
 * and applied only on a forced run or before the ESP service factory is initialized.
 */
package com.ixsavio.mail.client.task;

import com.google.gson.Gson;
import com.ixsavio.mail.base.config.PropertyListenerManager;
import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.base.utils.CryptUtils;
import com.ixsavio.mail.base.utils.StringUtils;
import com.ixsavio.mail.client.config.MailClientConfigParam;
import com.ixsavio.mail.client.config.MailClientConfigurationManager;
import com.ixsavio.mail.client.service.esp.impl.ESPServiceFactory;
import com.ixsavio.mail.config.client.v2.IConfigClientService;
import com.ixsavio.mail.config.client.v2.impl.ConfigClientServiceImpl;
import com.ixsavio.mail.config.client.v2.model.AccountCredentials;
import com.ixsavio.mail.config.client.v2.model.ClientConfigSRO;
import com.ixsavio.mail.config.client.v2.model.SenderId;
import com.ixsavio.mail.config.client.v2.model.api.getConfig.GetClientConfigRequest;
import com.ixsavio.mail.config.client.v2.model.api.getConfig.GetClientConfigResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailConfigReloader implements MailConfigReloaderMBean {

    private static final Logger     LOG                        = LoggerFactory.getLogger(MailConfigReloader.class);

    private static volatile MailConfigReloader instance        = null;

    /**
     * Client for the config server; its base URL is set later through updateWebServiceBaseURL,
     * which initialize calls before the first fetch.
     */
    private IConfigClientService    configClientServiceImpl    = new ConfigClientServiceImpl(null);

    /**
     * One worker thread, so the scheduled reloads and runNow reloads run one at a time and never
     * overlap each other.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * Handle of the current periodic task, kept so updateConfigReloadTask can cancel it before
     * scheduling the replacement; null until the first schedule.
     */
    private ScheduledFuture<?>      scheduledFuture;

    private MailClientConfigurationManager configurationManager;

    private MailConfigReloader() {
        configurationManager = MailClientConfigurationManager.getInstance();
        this.scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "MailConfigReloader");
                // A daemon thread does not keep the JVM alive, so pending reloads never block
                // shutdown.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Reschedules whenever the reload period property changes, so a new period takes effect
        // without waiting for the old schedule to fire.
        configurationManager.registerPropertyChangeListener(MailClientConfigParam.CONFIG_RELOAD_PERIOD,
                new PropertyListenerManager.PropertyChangeListener() {
            @Override
            public void updateProperty() {
                updateConfigReloadTask();
            }
        });
    }

    /**
     * Double-checked lazy creation; the field is volatile, so no thread sees the reference before
     * construction has finished.
     */
    public static MailConfigReloader getInstance() {
        if (null == instance) {
            synchronized (MailConfigReloader.class) {
                if (null == instance) {
                    instance = new MailConfigReloader();
                }
            }
        }
        return instance;
    }

    public void updateWebServiceBaseURL(String webServiceUrl) {
        this.configClientServiceImpl.setWebServiceBaseURL(webServiceUrl);
        LOG.info("updated the config-server url to : " + webServiceUrl);
    }

    /**
     * Call once before relying on scheduled reloads; it throws IllegalStateException if scheduling
     * fails.
     */
    public void initialize(String webServiceUrl) {
        LOG.info("Initializing MailConfigReloader...");
        updateWebServiceBaseURL(webServiceUrl);
        // Runs synchronously on the caller's thread with force set, so a config from the server or
        // the local file is in place before initialize returns.
        new MailConfigReloadTask(true).run();

        try {
            // scheduleWithFixedDelay throws IllegalArgumentException when the delay is zero or
            // negative, so a reload period below 1 ends up here.
            updateConfigReloadTask();
        } catch (IllegalArgumentException e) {
            LOG.error("Unknown error code received", e);
            throw new IllegalStateException("Error in initializing EmailService...");
        }

        // After the synchronous run and one scheduling call, the executor queue should hold
        // exactly the one periodic task; any other count is treated as a failed start.
        if (this.scheduledThreadPoolExecutor.getQueue().size() != 1) {
            throw new IllegalStateException("Error in initializing EmailService...");
        }

        LOG.info("Initialized MailConfigReloader...");
    }

    /**
     * Replaces the scheduled reload task with one using the current reload period.
     */
    private void updateConfigReloadTask() {
        if (null != this.scheduledFuture) {
            LOG.debug("Disabling the old task which fetches the updated configuration.");
            // cancel(false) lets a reload that is already running finish; purge then drops the
            // cancelled task from the queue so it does not linger there.
            this.scheduledFuture.cancel(false);
            this.scheduledThreadPoolExecutor.purge();
        }
        LOG.debug("Adding new task to fetch the updated configuration with a period of : "
                + this.configurationManager.getConfigReloadPeriod() + " secs.");
        // The period is used both as initial delay and as delay between runs: with a period of
        // 300, the first run starts 300 s after scheduling and each later run 300 s after the
        // previous one ends.
        this.scheduledFuture = this.scheduledThreadPoolExecutor.scheduleWithFixedDelay(new MailConfigReloadTask(false),
                this.configurationManager.getConfigReloadPeriod(), this.configurationManager.getConfigReloadPeriod(),
                TimeUnit.SECONDS);
    }

    @Override
    public void runNow() {
        // Queued on the same single thread, so it waits for any reload in progress; force lets a
        // file fallback overwrite config even after ESP initialization.
        this.scheduledThreadPoolExecutor.execute(new MailConfigReloadTask(true));
    }

    /**
     * One reload attempt: fetch from the server, else fall back to the local file.
     */
    class MailConfigReloadTask implements Runnable {

        private final Logger LOG = LoggerFactory.getLogger(MailConfigReloader.class);
        /**
         * True for initialize and runNow, false for scheduled runs; only matters on the file
         * fallback path.
         */
        private boolean force;

        public MailConfigReloadTask(boolean force) {
            this.force = force;
        }

        @Override
        public void run() {
            LOG.debug("MailConfigReloadTask started...");

            ClientConfigSRO clientConfigSRO;
            ESPServiceFactory espServiceFactory = ESPServiceFactory.getInstance();

            try {
                LOG.debug("Requesting for config...");
                // Sends the client name and the last-updated time held by the manager; a response
                // without client config means nothing is newer.
                GetClientConfigResponse clientConfigResponse = configClientServiceImpl.getConfigIfUpdated(
                        new GetClientConfigRequest(configurationManager.getClientName(),
                        configurationManager.getLastUpdated()));
                clientConfigSRO = clientConfigResponse.getClientConfig();
                if (null != clientConfigSRO) {
                    LOG.debug("New config received...");
                    configurationManager.updateClientConfigSRO(clientConfigSRO);
                    // Runs after the manager is updated, and its errors are only logged, so a
                    // failed file write never rolls back the config already applied.
                    updateLocalConfig(clientConfigSRO);
                    LOG.info("Updated with new config...");
                } else {
                    LOG.debug("No change in config");
                }
            } catch (Exception e) {
                // Any exception, including one from the response handling above, leads to the file
                // fallback; an HttpException is logged only as a warning.
                if (e instanceof HttpException) {
                    LOG.warn("Unable to reach the config server, proceeding with old configuration.");
                } else {
                    LOG.error("Error in fetching the configuration, proceeding with old configuration.", e);
                }

                try {
                    clientConfigSRO = loadLocalConfig();
                    if (null != clientConfigSRO) {
                        // Once the ESP factory is initialized, a scheduled run keeps the config
                        // already in use rather than replacing it with the file's contents.
                        if (espServiceFactory.isInitialized() && !this.force) {
                            LOG.debug(
                                    "Not updating the config as already initialized and the request is not through JMX.");
                        } else {
                            configurationManager.updateClientConfigSRO(clientConfigSRO);
                        }
                    } else {
                        LOG.error("Unable to load config from file");
                    }
                } catch (Exception e1) {
                    LOG.error("Exception while updating config from file", e1);
                }

            }

            LOG.debug("MailConfigReloadTask completed...");
        }

        /**
         * Overwrites the file each time with Gson JSON of the config after its credentials pass
         * through encryptSensitive; loadLocalConfig reads the same path.
         */
        private void updateLocalConfig(ClientConfigSRO clientConfigSRO) {
            FileWriter fileWriter = null;
            try {
                String configFolderPath = System.getProperty("user.home") + "/"
                        + ".mailClient" + "/"
                        + configurationManager.getClientName() + "/";
                String configFilePath = configFolderPath + "config2";
                LOG.debug("Updating the config in :" + configFilePath);

                File folder = new File(configFolderPath);
                // The result of mkdirs is ignored; if the folder cannot be made, the FileWriter
                // below fails and the error is logged.
                folder.mkdirs();

                File file = new File(configFilePath);
                fileWriter = new FileWriter(file);

                Gson gson = new Gson();
                fileWriter.write(gson.toJson(encryptSensitive(clientConfigSRO)));
                LOG.info("Updated the config in :" + configFilePath);
            } catch (Exception e) {
                LOG.error("Error while wrting the config to file", e);
            } finally {
                try {
                    if (null != fileWriter) {
                        fileWriter.close();
                    }
                } catch (IOException e1) {
                    LOG.error("Error while closing the fileWriter", e1);
                }
            }
        }

        /**
         * Returns null on any failure (missing file, bad JSON, decryption or validation error),
         * which run logs as being unable to load config from file.
         */
        private ClientConfigSRO loadLocalConfig() {
            BufferedReader bufferedReader = null;
            ClientConfigSRO clientConfigSRO;
            try {
                String configFilePath = System.getProperty("user.home") + "/"
                        + ".mailClient" + "/"
                        + configurationManager.getClientName() + "/"
                        + "config2";
                LOG.debug("Loading the config from :" + configFilePath);
                File file = new File(configFilePath);

                bufferedReader = new BufferedReader(new FileReader(file));
                String line = null;
                StringBuilder stringBuilder = new StringBuilder();
                // Line breaks are dropped; Gson writes compact JSON by default and JSON strings
                // cannot hold raw line breaks, so the content survives.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                Gson gson = new Gson();
                // Decryption comes before validation so the ASCII check in validateClientConfigSRO
                // sees plaintext credentials.
                clientConfigSRO = decryptSensitive(gson.fromJson(stringBuilder.toString(), ClientConfigSRO.class));
                validateClientConfigSRO(clientConfigSRO);
            } catch (Exception e) {
                LOG.error("Error while reading the config from file", e);
                clientConfigSRO = null;
            } finally {
                try {
                    if (null != bufferedReader) {
                        bufferedReader.close();
                    }
                } catch (IOException e1) {
                    LOG.error("Error while closing the bufferedReader", e1);
                }
            }
            return clientConfigSRO;
        }

        /**
         * Rejects a file config by throwing IllegalArgumentException, which loadLocalConfig turns
         * into a null result.
         */
        private void validateClientConfigSRO(ClientConfigSRO clientConfigSRO) {
            LOG.debug("Validating clientConfigSRO");
            // Each period checked here must be at least 1; the reload period is later used in
            // seconds, where 0 would make scheduling throw.
            if (clientConfigSRO.getConfigReloadPeriod() < 1) {
                throw new IllegalArgumentException(
                        "Invalid configReloadPeriod, delete the local file and restart the server");
            }

            if (clientConfigSRO.getOctaneConfigSRO().getHealthCheckPeriod() < 1) {
                throw new IllegalArgumentException(
                        "Invalid healthCheckPeriod for Octane, delete the local file and restart the server");
            }

            if (clientConfigSRO.getSesConfigSRO().getHealthCheckPeriod() < 1) {
                throw new IllegalArgumentException(
                        "Invalid healthCheckPeriod for SES, delete the local file and restart the server");
            }

            if (clientConfigSRO.getReportConfigSRO().getSentMailStatsDumpPeriod() < 1) {
                throw new IllegalArgumentException(
                        "Invalid SentMailStatsDumpPeriod, delete the local file and restart the server");
            }

            if (clientConfigSRO.getReportConfigSRO().getSentMailStatsPublishPeriod() < 1) {
                throw new IllegalArgumentException(
                        "Invalid SentMailStatsPublishPeriod, delete the local file and restart the server");
            }

            // A timestamp later than now is reset to epoch (0 ms) instead of failing validation.
            if (clientConfigSRO.getLastUpdated().after(new Date())) {
                LOG.warn("Nice try!! lastUpdated should always be in the past, setting to epoch");
                clientConfigSRO.setLastUpdated(new Date(0));
            }

            // decrypted credentials of both providers must be plain ASCII
            for (SenderId senderId : SenderId.values()) {
                // Every SenderId needs an entry in both account maps; a missing one causes a
                // NullPointerException, which also leads loadLocalConfig to return null.
                AccountCredentials sesAccountCredentials = clientConfigSRO.getSesConfigSRO().getAccountMap().get(senderId);
                AccountCredentials octaneAccountCredentials = clientConfigSRO.getOctaneConfigSRO().getAccountMap()
                        .get(senderId);
                if (!StringUtils.isPureAscii(sesAccountCredentials.getApiKey())
                        || !StringUtils.isPureAscii(sesAccountCredentials.getApiPass())
                        || !StringUtils.isPureAscii(octaneAccountCredentials.getApiKey())
                        || !StringUtils.isPureAscii(octaneAccountCredentials.getApiPass())) {
                    throw new IllegalArgumentException(
                            "Someone messed with the credentials, delete the local file and restart the server");
                }
            }
            LOG.debug("ClientConfigSRO looks fine...");
        }

        /**
         * Encrypts the API key and pass of every SenderId in both the SES and Octane account maps
         * of the object built from the input, and returns that object.
         */
        private ClientConfigSRO encryptSensitive(ClientConfigSRO clientConfigSRO) {
            LOG.debug("Encrpyting sensitive info");
            ClientConfigSRO encryptedSRO = new ClientConfigSRO(clientConfigSRO);

            for (SenderId senderId : SenderId.values()) {
                AccountCredentials sesAccountCredentials = encryptedSRO.getSesConfigSRO().getAccountMap()
                        .get(senderId);
                sesAccountCredentials.setApiKey(CryptUtils.encrypt(sesAccountCredentials.getApiKey()));
                sesAccountCredentials.setApiPass(CryptUtils.encrypt(sesAccountCredentials.getApiPass()));

                AccountCredentials octaneAccountCredentials = encryptedSRO.getOctaneConfigSRO().getAccountMap()
                        .get(senderId);
                octaneAccountCredentials.setApiKey(CryptUtils.encrypt(octaneAccountCredentials.getApiKey()));
                octaneAccountCredentials.setApiPass(CryptUtils.encrypt(octaneAccountCredentials.getApiPass()));
            }
            LOG.debug("Encrpyted sensitive info");
            return encryptedSRO;
        }

        /**
         * Mirror of encryptSensitive: decrypts the same four credential fields for every SenderId
         * before the config is validated and used.
         */
        private ClientConfigSRO decryptSensitive(ClientConfigSRO clientConfigSRO) {
            LOG.debug("Decrpyting sensitive info");
            ClientConfigSRO decryptedSRO = new ClientConfigSRO(clientConfigSRO);

            for (SenderId senderId : SenderId.values()) {
                AccountCredentials sesAccountCredentials = decryptedSRO.getSesConfigSRO().getAccountMap()
                        .get(senderId);
                sesAccountCredentials.setApiKey(CryptUtils.decrypt(sesAccountCredentials.getApiKey()));
                sesAccountCredentials.setApiPass(CryptUtils.decrypt(sesAccountCredentials.getApiPass()));

                AccountCredentials octaneAccountCredentials = decryptedSRO.getOctaneConfigSRO().getAccountMap()
                        .get(senderId);
                octaneAccountCredentials.setApiKey(CryptUtils.decrypt(octaneAccountCredentials.getApiKey()));
                octaneAccountCredentials.setApiPass(CryptUtils.decrypt(octaneAccountCredentials.getApiPass()));
            }
            LOG.debug("Decrpyted sensitive info");
            return decryptedSRO;
        }

    }

}
