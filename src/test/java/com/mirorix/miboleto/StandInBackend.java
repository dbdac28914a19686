/*
 * Runs the backend the tests talk to as a separate Java process, started at most once per test
 * JVM. start() is synchronized and returns at once if this JVM already started a process or
 * something answers on port 443 of backend.example. Otherwise launch() copies the seed data.json
 * over the working data file, starts backend.Backend on that file and waits for it to print
 * "ready". dataFile() names the working file, which tests edit to change what the backend serves.
 */
package com.mirorix.miboleto;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the backend stand-in (stubs/backend) in a JVM of its own, once per test JVM.
 */
public class StandInBackend {

    private static Process process;

    public static synchronized void start() {
        if (process != null || listening()) {
            return;
        }
        try {
            launch();
        } catch (Exception e) {
            // Any failure while launching is rethrown unchecked, so the calling test fails with
            // the cause attached.
            throw new IllegalStateException("The backend stand-in did not start", e);
        }
    }

    private static void launch() throws Exception {
        File dir = new File(System.getProperty("backend.dir"));
        // Copying the seed over the working file on each launch resets whatever earlier runs wrote
        // to it.
        Files.copy(new File(dir, "data.json").toPath(), dataFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-cp",
                System.getProperty("backend.classpath"), "backend.Backend", dataFile().getPath());
        // The child works two levels above backend.dir, the same base that dataFile() resolves
        // against.
        builder.directory(dir.getParentFile().getParentFile());
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        process = builder.start();
        // The shutdown hook stops the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                process.destroy();
            }
        });
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        long end = System.currentTimeMillis() + 20000;
        // The wait polls every 100 ms for up to 20 s and ends early if the child dies; other lines
        // are read and dropped. ready() keeps readLine from blocking while the child has printed
        // nothing.
        while (System.currentTimeMillis() < end && process.isAlive()) {
            if (out.ready() && "ready".equals(out.readLine())) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("No \"ready\" from the backend stand-in");
    }

    public static File dataFile() {
        return new File(new File(System.getProperty("backend.dir")).getParentFile().getParentFile(), "target/backend-data.json");
    }

    private static boolean listening() {
        Socket socket = new Socket();
        try {
            // A connection within 500 ms means some server already listens there, so no second
            // process is started.
            socket.connect(new InetSocketAddress(InetAddress.getByName("backend.example"), 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
