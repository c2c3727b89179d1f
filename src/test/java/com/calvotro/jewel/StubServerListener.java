/*
 * Starts one node process running stubs/server/server.js for the whole JUnit run, on the port
 * taken from the calvotro.server URL. start() is synchronized and returns at once if the server is
 * already up, so other code may call it first. It blocks until the server's output contains
 * "listening". The process is destroyed when the run finishes or the JVM shuts down.
 */
package com.calvotro.jewel;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;

/** Starts the replacement server (stubs/server) on the port that the calvotro.server setting names, for the whole test run. */
public class StubServerListener extends RunListener {
    private static Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null) server.destroy();
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        // URI.getPort() returns -1 when the URL names no port, and that -1 would then be passed to
        // the server.
        int port = URI.create(System.getProperty("calvotro.server")).getPort();
        server = new ProcessBuilder("node", "stubs/server/server.js", "--port", String.valueOf(port))
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        StringBuilder said = new StringBuilder();
        // Reads line by line until the collected output contains "listening". If the stream ends
        // first, it throws with everything the server printed.
        for (String line; !said.toString().contains("listening"); said.append(line).append('\n')) {
            if ((line = out.readLine()) == null) throw new IllegalStateException("the replacement server did not start:\n" + said);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Keeps reading the server's output so the pipe never fills and blocks the server.
        new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } }).start();
    }
}
