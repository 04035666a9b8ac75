package com.meltelio.sdk.ble.keepfit.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's firmware update server, on localhost: GET /firmware?vid=V&amp;version=X
 * answers the image put for that vendor id and version, or 404.
 */
public class FirmwareServer implements Closeable {
    private final HttpServer server;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public FirmwareServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/firmware", exchange -> {
            byte[] image = images.get(String.valueOf(exchange.getRequestURI().getQuery()));
            exchange.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
            if (image != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(image);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public void put(int vid, String version, byte[] image) {
        images.put("vid=" + vid + "&version=" + version, image);
    }

    /** The address to set as the update server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/firmware";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
