/*
 * Moves sent-mail counts from memory into local files and from those files to a reporting service.
 * A dumper task takes the counts from ESPSentMailStatsStore and writes them to a randomly named
 * file in a per-client reports folder. A publisher task reads each file back, posts it through
 * IReportClientService and deletes it once the server reports success. Both run on one two-thread
 * scheduler, which init starts and config listeners reschedule when the periods change, and a
 * shutdown hook runs one last dump. File locks stop two tasks, in this or another process, from
 * working on the same file at once.
 */
package com.ixsavio.mail.client.task;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsavio.mail.base.config.PropertyListenerManager;
import com.ixsavio.mail.base.transport.http.exception.HttpException;
import com.ixsavio.mail.base.utils.StringUtils;
import com.ixsavio.mail.client.config.MailClientConfigParam;
import com.ixsavio.mail.client.config.MailClientConfigurationManager;
import com.ixsavio.mail.client.service.esp.impl.ESPSentMailStatsStore;
import com.ixsavio.mail.report.client.IReportClientService;
import com.ixsavio.mail.report.client.impl.ReportClientServiceImpl;
import com.ixsavio.mail.report.client.model.SentMailStatsSRO;
import com.ixsavio.mail.report.client.model.api.postStats.PostSentMailStatsRequest;
import com.ixsavio.mail.report.client.model.api.postStats.PostSentMailStatsResponse;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESPSentMailStatsReporter {

    private static final Logger LOG = LoggerFactory.getLogger(ESPSentMailStatsReporter.class);

    private static volatile ESPSentMailStatsReporter instance;

    private IReportClientService reportClientService;
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    /**
     * Always ends in a slash, because file paths are built by appending a bare file name to it.
     */
    private String reportsLocation;
    private MailClientConfigurationManager configurationManager = MailClientConfigurationManager.getInstance();

    /**
     * Held so that a period change can cancel the current schedule before adding a new one.
     */
    private ScheduledFuture<?> scheduledFutureDumperTask;
    private ScheduledFuture<?> scheduledFuturePublisherTask;

    private ESPSentMailStatsStore espSentMailStatsStore;
    /**
     * Separates the five fields of the id written as the first record of each file.
     */
    private static final char DELIMITER = ':';

    private ESPSentMailStatsReporter() {
        // The service gets its base URL later, through updateWebServiceBaseURL, when
        // REPORT_GENERATOR_URL changes.
        reportClientService = new ReportClientServiceImpl(null);
        espSentMailStatsStore = ESPSentMailStatsStore.getInstance();

        // For example, with user.home /home/app and client name shop, this gives
        // /home/app/.mailClient/shop/reports/, so each client name has its own folder.
        this.reportsLocation = System.getProperty("user.home") + "/" + ".mailClient" + "/"
                + this.configurationManager.getClientName() + "/" + "reports" + "/";
        File file = new File(this.reportsLocation);
        // If the folder is missing and can't be created, construction fails with
        // InstantiationError, which reaches the caller of getInstance.
        if (!file.exists() && !file.mkdirs()) {
            throw new InstantiationError("unable to create the reports folder : " + this.reportsLocation);
        }

        // Two threads let a dump and a publish run at the same time, and daemon threads don't keep
        // the JVM alive.
        this.scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
            int counter = 0;

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "TriggerReporter-" + counter++);
                thread.setDaemon(true);
                return thread;
            }
        });
        // Each listener replaces its matching schedule, or the report service URL, when that
        // config value changes.
        this.configurationManager.registerPropertyChangeListener(MailClientConfigParam.STATS_PUBLISH_PERIOD,
                new PropertyListenerManager.PropertyChangeListener() {
                    @Override
                    public void updateProperty() {
                        updateSentMailStatsPublisherTask();
                    }
                });
        this.configurationManager.registerPropertyChangeListener(MailClientConfigParam.STATS_DUMP_PERIOD,
                new PropertyListenerManager.PropertyChangeListener() {
                    @Override
                    public void updateProperty() {
                        updateSentMailStatsDumperTask();
                    }
                });
        this.configurationManager.registerPropertyChangeListener(MailClientConfigParam.REPORT_GENERATOR_URL,
                new PropertyListenerManager.PropertyChangeListener() {
                    @Override
                    public void updateProperty() {
                        updateWebServiceBaseURL();
                    }
                });

        // Writes counts gathered since the last dump to a file at JVM exit, so a later publisher
        // run can post them.
        Runtime.getRuntime().addShutdownHook(new Thread(new SentMailStatsDumperTask(), "sdHook-StatsDumper"));
        LOG.debug("Shutdown hook added.");
    }

    /**
     * Double-checked locking on a volatile field; creation happens at most once, inside the lock.
     */
    public static ESPSentMailStatsReporter getInstance() {

        if (instance == null) {
            synchronized (ESPSentMailStatsReporter.class) {
                if (instance == null) {
                    instance = new ESPSentMailStatsReporter();
                }
            }
        }
        return instance;
    }

    private void updateWebServiceBaseURL() {
        String webServiceUrl = this.configurationManager.getReportGeneratorWebServiceUrl();
        if (StringUtils.isNotEmpty(webServiceUrl)) {
            this.reportClientService.setWebServiceBaseURL(webServiceUrl);
            LOG.info("Updated the MailReporter web service url to : " + webServiceUrl);
        } else {
            // An empty URL is refused with a RuntimeException that goes back to whoever fired the
            // listener, and the old URL stays in place.
            throw new RuntimeException("Cannot set null value for MailReporter web service url");
        }
    }

    /**
     * Periods are in seconds. The first dump waits one full period, while the publisher starts at
     * once, so files left by earlier runs are posted straight away.
     */
    public void init(long periodDumperTask, long periodPublisherTask) {
        this.scheduledFutureDumperTask = this.scheduledThreadPoolExecutor.scheduleAtFixedRate(new SentMailStatsDumperTask(),
                periodDumperTask, periodDumperTask, TimeUnit.SECONDS);
        this.scheduledFuturePublisherTask = this.scheduledThreadPoolExecutor.scheduleAtFixedRate(new SentMailStatsPublisherTask(), 0,
                periodPublisherTask, TimeUnit.SECONDS);
    }

    private void updateSentMailStatsPublisherTask() {
        int periodPublisherTask = this.configurationManager.getSentMailStatsPublishPeriod();
        // cancel(false) lets a run already in progress finish, and purge then drops the cancelled
        // task from the executor queue.
        if (this.scheduledFuturePublisherTask != null) {
            LOG.debug("Disabling the old task which fetches the updated configuration.");
            this.scheduledFuturePublisherTask.cancel(false);
            this.scheduledThreadPoolExecutor.purge();
        }
        LOG.debug("Adding new task to publish sent mail stats to the server with a period of : " + periodPublisherTask + " secs.");
        // Unlike init, the first run waits a full period: a new period of 300 means the first run
        // comes 300 seconds later.
        this.scheduledFuturePublisherTask = this.scheduledThreadPoolExecutor.scheduleAtFixedRate(new SentMailStatsPublisherTask(),
                periodPublisherTask, periodPublisherTask, TimeUnit.SECONDS);
    }

    private void updateSentMailStatsDumperTask() {
        int periodDumperTask = this.configurationManager.getSentMailStatsDumpPeriod();
        if (this.scheduledFutureDumperTask != null) {
            LOG.debug("Disabling the old task which fetches the updated configuration.");
            this.scheduledFutureDumperTask.cancel(false);
            this.scheduledThreadPoolExecutor.purge();
        }
        LOG.debug("Adding new task to dump sent mail stats to local file with a period of : " + periodDumperTask + " secs.");
        // Uses the same cancel-and-replace steps as the publisher schedule.
        this.scheduledFutureDumperTask = this.scheduledThreadPoolExecutor.scheduleAtFixedRate(new SentMailStatsDumperTask(),
                periodDumperTask, periodDumperTask, TimeUnit.SECONDS);
    }

    // Inner classes used internally for scheduling

    class SentMailStatsPublisherTask implements Runnable {

        private final Logger LOG = LoggerFactory.getLogger(SentMailStatsPublisherTask.class);

        @Override
        public void run() {
            LOG.debug("Task started...");
            try {
                File folder = new File(reportsLocation);
                LOG.debug("Fetching files at the location : " + reportsLocation);
                // listFiles returns null if the folder is missing or can't be read, which ends the
                // run the same way as an empty folder.
                File[] files = folder.listFiles();
                if (files == null || files.length == 0) {
                    LOG.debug("No files found at the location : " + reportsLocation);
                    return;
                }

                for (File file : files) {
                    LOG.debug("Trying to process the file : " + file.getAbsolutePath());
                    // A file listed at the start may have been published and deleted by another
                    // run before this loop reaches it.
                    if (!file.exists()) {
                        LOG.debug(file.getAbsolutePath() + " has been processed by some other task, proceeding to the next file.");
                        continue;
                    }
                    FileLock fileLock = null;
                    RandomAccessFile randomAccessFile = null;
                    try {
                        randomAccessFile = new RandomAccessFile(file, "rw");
                        FileChannel fileChannel = randomAccessFile.getChannel();
                        try {
                            // tryLock returns null when another process holds the lock, and throws
                            // OverlappingFileLockException when this JVM already holds it. Both
                            // cases skip the file, and the finally block still closes it.
                            fileLock = fileChannel.tryLock();
                        } catch (OverlappingFileLockException e) {
                            LOG.trace("Failed to get lock on file", e);
                            LOG.debug(file.getAbsolutePath() + " is being processed by some other task, proceeding to the next file.");
                            continue;
                        }
                        if (fileLock != null) {
                            Gson gson = new Gson();
                            PostSentMailStatsRequest request = new PostSentMailStatsRequest();
                            // Records are read in the order the dumper writes them: id, start
                            // time, end time, then the per-ESP counts as a map of maps of
                            // integers. The client name comes from the current config, not from
                            // the file.
                            request.getSentMailStatsSRO().setUniqId(randomAccessFile.readUTF());
                            request.getSentMailStatsSRO().setClientName(configurationManager.getClientName());
                            request.getSentMailStatsSRO().setStartTime(gson.fromJson(randomAccessFile.readUTF(), Date.class));
                            request.getSentMailStatsSRO().setEndTime(gson.fromJson(randomAccessFile.readUTF(), Date.class));
                            request.getSentMailStatsSRO().setEspSentStats(
                                    gson.fromJson(randomAccessFile.readUTF(),
                                            new TypeToken<HashMap<String, HashMap<String, Integer>>>() {
                                            }.getType()));

                            // The file is deleted only when the server reports success; otherwise
                            // it stays and is posted again on the next run.
                            PostSentMailStatsResponse response = reportClientService.postSentMailStats(request);
                            if (response.isSuccess()) {
                                LOG.debug("Published the stats in the file : " + file.getAbsolutePath() + ", proceeding to delete it.");
                                if (file.delete()) {
                                    LOG.debug("Deleted the file : " + file.getAbsolutePath());
                                } else {
                                    LOG.debug("Unable to delete the file : " + file.getAbsolutePath() + ", will try later.");
                                }
                            } else {
                                LOG.debug("Server failed to record stats in the file : " + file.getAbsolutePath() + ", will try later.");
                            }
                        } else {
                            LOG.debug(file.getAbsolutePath() + " is being processed by some other process, fetching next file");
                            continue;
                        }
                    } catch (EOFException e) {
                        LOG.trace("Failed to get lock on file", e);
                        LOG.debug(file.getAbsolutePath()
                                + " has been processed by some other task before acquiring lock, proceeding to the next file.");
                        file.delete();
                        continue;
                    } catch (HttpException e) {
                        LOG.error("Unable to post data to reporting server from the file : " + file.getAbsolutePath(), e);
                        continue;
                    } catch (Exception e) {
                        LOG.error("Error in processing stats in the file : " + file.getAbsolutePath(), e);
                        continue;
                    } finally {
                        // On every path out of the try, the lock is released before the file is
                        // closed.
                        if (fileLock != null) {
                            try {
                                fileLock.release();
                            } catch (IOException e) {
                                LOG.error("Error while releasing the lock on file : " + file.getAbsolutePath(), e);
                            }
                        }
                        if (randomAccessFile != null) {
                            try {
                                randomAccessFile.close();
                            } catch (IOException e) {
                                LOG.error("Error while closing the random access file : " + file.getAbsolutePath(), e);
                            }
                        }
                    }
                    LOG.debug("Completed processing the file : " + file.getAbsolutePath());
                }
            } catch (Exception e) {
                LOG.error("Error in Publishing task", e);
            }
            LOG.debug("Task completed...");
        }
    }

    class SentMailStatsDumperTask implements Runnable {
        private final Logger LOG = LoggerFactory.getLogger(SentMailStatsDumperTask.class);

        @Override
        public void run() {
            LOG.debug("Started...");
            SentMailStatsSRO sentMailStatsSRO = null;
            try {
                // If the store call throws, this run writes nothing and returns.
                sentMailStatsSRO = espSentMailStatsStore.getAndResetSentMailStats();
            } catch (Exception e) {
                LOG.error("Error in fetching sent mail stats", e);
                return;
            }
            // An empty count map writes no file, so idle intervals leave no reports.
            if (sentMailStatsSRO.getEspSentStats().isEmpty()) {
                LOG.debug("No mails sent in the range " + sentMailStatsSRO.getStartTime() + " to " + sentMailStatsSRO.getEndTime());
            } else {
                try {
                    FileLock fileLock = null;
                    RandomAccessFile randomAccessFile = null;
                    String fileName = null;
                    // Up to 10 random names are tried, and each attempt creates its file before
                    // trying to lock it.
                    int trial = 0;
                    try {
                        do {
                            trial++;
                            LOG.debug("Trail " + trial + " to get lock on some file to dump stats.");
                            try {
                                fileName = StringUtils.getRandom();
                                LOG.debug("Trying to get lock on the file : " + fileName);
                                // Opening in "rw" mode creates the file empty, which is why a
                                // publisher can meet a file with no records.
                                randomAccessFile = new RandomAccessFile(reportsLocation + fileName, "rw");
                                fileLock = randomAccessFile.getChannel().tryLock();
                                // A publisher may have found the new file empty and deleted it
                                // before this lock was taken; another name is tried then.
                                if (fileLock != null && !new File(reportsLocation + fileName).exists()) {
                                    randomAccessFile.close();
                                    fileLock = null;
                                }
                            } catch (OverlappingFileLockException e) {
                                LOG.trace("Failed to get lock on file", e);
                                LOG.debug("Some other task is having lock on the file : " + fileName + ", proceeding for another.");
                            }
                        } while (fileLock == null && trial < 10);

                        // After ten failed attempts, a RuntimeException goes to the outer catch,
                        // which logs it, and this run's counts are written to no file.
                        if (fileLock == null || randomAccessFile == null) {
                            throw new RuntimeException("Unable to create report file");
                        }
                        LOG.debug("Got lock on the file : " + fileName);
                        Gson gson = new Gson();
                        // Writes four writeUTF records, each with a two-byte length prefix, in the
                        // order the publisher reads them; the times and the map are stored as
                        // JSON. A record longer than 65535 encoded bytes throws
                        // UTFDataFormatException, which is an IOException.
                        randomAccessFile.writeUTF(generateUniqId(fileName));
                        randomAccessFile.writeUTF(gson.toJson(sentMailStatsSRO.getStartTime()));
                        randomAccessFile.writeUTF(gson.toJson(sentMailStatsSRO.getEndTime()));
                        randomAccessFile.writeUTF(gson.toJson(sentMailStatsSRO.getEspSentStats()));
                    } catch (IOException e) {
                        LOG.debug("Error in creating the report file", e);
                    } finally {
                        if (fileLock != null) {
                            try {
                                fileLock.release();
                            } catch (IOException e) {
                                LOG.debug("Error in releasing lock on the stats file", e);
                            }
                        }
                        if (randomAccessFile != null) {
                            try {
                                randomAccessFile.close();
                            } catch (IOException e) {
                                LOG.debug("Error in closing the stats file", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Error in dumping sent mail stats to file", e);
                }
            }
            LOG.debug("Completed...");
        }

        /**
         * Joins the client name, the JVM runtime name, the file name, the OS user name and the
         * current time in milliseconds, with ':' between each.
         */
        private String generateUniqId(String fileName) {
            return configurationManager.getClientName() + DELIMITER + ManagementFactory.getRuntimeMXBean().getName()
                    + DELIMITER + fileName + DELIMITER + System.getProperty("user.name") + DELIMITER + new Date().getTime();
        }
    }

}
