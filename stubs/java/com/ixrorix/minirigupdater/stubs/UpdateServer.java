/*
 * Replacement for the update server at update_file_url, which these machines cannot reach: the
 * JDK's static file server on localhost, serving stubs/server. Each model folder holds the
 * metadata JSON as its index page (success, full_name, version, updates, or error) and the hex
 * files under files/.
 */
package com.ixrorix.minirigupdater.stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;

public final class UpdateServer {
    private UpdateServer() {
    }

    /** Starts serving stubs/server on the port that the app's update_file_url names. */
    public static HttpServer start(String updateFileUrl) {
        int port = URI.create(updateFileUrl).getPort();
        HttpServer server = SimpleFileServer.createFileServer(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                Path.of("stubs", "server").toAbsolutePath(), SimpleFileServer.OutputLevel.NONE);
        server.start();
        return server;
    }
}
