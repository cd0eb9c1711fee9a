package com.ixsavio.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Stand-in for Amazon SES: runs the npm package aws-ses-v2-local (installed by npm ci in stubs/)
 * on a localhost port, its output going to aws-ses-v2-local-PORT.log in the temp folder, until
 * stopped or the JVM exits. It receives the SendRawEmail calls of the SES client and lists them at
 * GET /store. Not the real SES: nothing is delivered.
 */
public class SesProcess {

    private static final String CLI = "stubs/node_modules/aws-ses-v2-local/dist/cli.js";

    private final int port;
    private Process process;

    public SesProcess(int port) {
        this.port = port;
    }

    /**
     * Starts the package and waits until its port answers.
     */
    public synchronized void start() throws IOException, InterruptedException {
        File cli = new File(CLI).exists() ? new File(CLI) : new File("../" + CLI);
        File log = new File(System.getProperty("java.io.tmpdir"), "aws-ses-v2-local-" + port + ".log");
        process = new ProcessBuilder("node", cli.getPath(), "--host", "127.0.0.1", "--port", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                started.destroy();
            }
        }));
        for (int tries = 0; tries < 100; tries++) {
            try {
                new Socket(InetAddress.getLoopbackAddress(), port).close();
                return;
            } catch (IOException e) {
                if (!process.isAlive()) {
                    throw new IOException("aws-ses-v2-local did not start; run npm ci in stubs/ first");
                }
                Thread.sleep(200);
            }
        }
        throw new IOException("aws-ses-v2-local did not open port " + port);
    }

    public synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + port;
    }
}
