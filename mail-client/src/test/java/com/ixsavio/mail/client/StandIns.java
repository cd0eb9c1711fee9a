/*
 * Shared fixture for the tests. startServers points user.home at a new temporary directory, starts
 * a SesProcess and a StandInServer, and returns the client config JSON from the stubs data with
 * one-second periods, the given ESP weights and URLs aimed at those two servers. A test may edit
 * that JSON; writeConfig then stores it in the file StandInServer serves, and EmailSender.init
 * connects to baseUrl, with start doing both steps. The static fields hold the servers and paths
 * of the latest start, and sesMail, waitFor and isEnabled read results back, poll conditions and
 * ask ESPServiceFactory which ESP it can pick.
 */
package com.ixsavio.mail.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsavio.mail.client.model.EmailRequest;
import com.ixsavio.mail.client.service.esp.impl.ESPServiceFactory;
import com.ixsavio.mail.client.service.impl.EmailSender;
import com.ixsavio.stubs.SesProcess;
import com.ixsavio.stubs.StandInServer;

import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Test helper: runs the stand-ins (SES and StandInServer) with a config of the test's own, in a
 * temporary user.home, and starts EmailSender against them.
 */
public final class StandIns {

    /**
     * Client name given to EmailSender.init; the tests read the client's files from
     * home/.mailClient/ followed by this name.
     */
    public static final String CLIENT = "test-client";
    /**
     * Each startServers call replaces these fields, and tests reach the current servers and paths
     * only through them.
     */
    public static File home;
    public static File configFile;
    public static SesProcess ses;
    public static StandInServer server;

    private StandIns() {
    }

    /**
     * Starts the stand-ins with the data file's config, the given weights and periods of one
     * second, and returns that config for the test to edit before it is written.
     */
    public static JsonObject startServers(int sesWeight, int octaneWeight) throws Exception {
        home = Files.createTempDirectory("mail-client-home").toFile();
        // The client's local config copy and stats files land in this fresh directory, so no local
        // copy exists from an earlier run.
        System.setProperty("user.home", home.getPath());
        configFile = new File(home, "client-config.json");
        ses = new SesProcess(freePort());
        ses.start();
        // Port 0 lets the server choose its port, which baseUrl reads back; configFile does not
        // exist yet and is filled by writeConfig.
        server = new StandInServer(0, configFile, new File("../stubs/data/sms-config.json"));
        server.start();
        // The path is relative to the working directory, so the tests must run from a directory
        // that has stubs as a sibling.
        JsonObject config = JsonParser.parseString(
                new String(Files.readAllBytes(new File("../stubs/data/client-config.json").toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        config.addProperty("configReloadPeriod", 1);
        JsonObject ses = config.getAsJsonObject("sesConfigSRO");
        JsonObject octane = config.getAsJsonObject("octaneConfigSRO");
        JsonObject report = config.getAsJsonObject("reportConfigSRO");
        ses.addProperty("weight", sesWeight);
        octane.addProperty("weight", octaneWeight);
        // Periods of 1 let reloads, health checks, dumps and publishes happen well within the
        // 20-second limit of waitFor.
        ses.addProperty("healthCheckPeriod", 1);
        octane.addProperty("healthCheckPeriod", 1);
        // The local variable ses shadows the static field, so the SesProcess is reached through
        // StandIns.ses.
        account(ses).addProperty("apiUrl", StandIns.ses.getEndpoint());
        account(octane).addProperty("apiUrl", baseUrl() + StandInServer.OCTANE_PATH);
        report.addProperty("sentMailStatsDumpPeriod", 1);
        report.addProperty("sentMailStatsPublishPeriod", 1);
        report.addProperty("reportGeneratorWebServiceUrl", baseUrl());
        return config;
    }

    public static void start(int sesWeight, int octaneWeight) throws Exception {
        // The config must be written before init, which reads it from the server at baseUrl; with
        // no config and no local copy init throws InitializationException, as EmailSenderStartTest
        // shows.
        writeConfig(startServers(sesWeight, octaneWeight));
        EmailSender.init(CLIENT, baseUrl());
    }

    public static JsonObject account(JsonObject espConfig) {
        return espConfig.getAsJsonObject("accountMap").getAsJsonObject("DEFAULT");
    }

    /**
     * Writes the config data file; the stand-in gives it to clients that have an older one.
     */
    public static void writeConfig(JsonObject config) throws Exception {
        // Overwrites the whole file each time; the client sees an edit only after a reload, which
        // ConfigReloadTest waits for.
        Files.write(configFile.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public static EmailRequest request(String to, String triggerId) {
        EmailRequest emailRequest = new EmailRequest();
        emailRequest.setTo(to);
        emailRequest.setFromEmail("noreply@mailer.example");
        emailRequest.setFromName("Tests");
        emailRequest.setReplyToEmail("support@mailer.example");
        emailRequest.setSubject("Subject for " + to);
        emailRequest.setTextContent("Hello " + to);
        emailRequest.setTriggerId(triggerId);
        return emailRequest;
    }

    /**
     * The mail that the SES stand-in received with that message id, or null.
     */
    public static JsonObject sesMail(String messageId) throws Exception {
        // Reads everything SesProcess has stored and scans its emails array for a matching
        // messageId; the tests pass the request id returned by sendEmail as that message id.
        InputStreamReader store = new InputStreamReader(new URL(ses.getEndpoint() + "/store").openStream(),
                StandardCharsets.UTF_8);
        for (JsonElement mail : JsonParser.parseReader(store).getAsJsonObject().getAsJsonArray("emails")) {
            if (mail.getAsJsonObject().get("messageId").getAsString().equals(messageId)) {
                return mail.getAsJsonObject();
            }
        }
        return null;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before any sleep, so a true condition returns at once;
        // otherwise it is polled every 100 ms for up to 20 s before AssertionError names what was
        // awaited, and an exception from the condition ends the wait.
        for (long end = System.currentTimeMillis() + 20000; !condition.call();) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * Whether the factory can choose that ESP: it is enabled and has a weight.
     */
    public static boolean isEnabled(ESPServiceFactory.ESP esp) {
        // Excludes the opposite ESP and calls getEspServiceOtherThan: a return counts as choosable
        // and IllegalStateException as not, while any other exception propagates.
        try {
            ESPServiceFactory.getInstance().getEspServiceOtherThan(
                    esp == ESPServiceFactory.ESP.SES ? ESPServiceFactory.ESP.OCTANE : ESPServiceFactory.ESP.SES);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public static int freePort() throws Exception {
        // Binding port 0 lets the system choose a port; getLocalPort still reports it after close,
        // and nothing listens there afterwards, which EmailSenderStartTest uses as an unreachable
        // config server.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }
}
