package com.ixrerex.sportdv;

import app.core.AppConfig;

import config.DcfDbConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Runs stubs/camera.py on a free local port with a card folder of its own, and points the SDK's
 * camera address and DCF database URL at it.
 */
public final class CameraStandIn implements AutoCloseable {

    public final int port;
    public final File card;
    private final Process process;

    public CameraStandIn() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        card = Files.createTempDirectory("card").toFile();
        process = new ProcessBuilder("python3", "stubs/camera.py", String.valueOf(port), card.getPath())
                .redirectErrorStream(true).start();
        // its first line says it listens
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("stand-in")) {
            throw new IllegalStateException("camera stand-in did not start: " + line);
        }
        AppConfig.deviceHost = "127.0.0.1:" + port;
        DcfDbConfig.dbUrl = "http://127.0.0.1:" + port + "/tmp/DCF.db";
    }

    public File media(String name) {
        return new File(card, "DCIM/100MEDIA/" + name);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
