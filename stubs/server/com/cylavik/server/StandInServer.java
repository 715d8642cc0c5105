package com.cylavik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

/**
 * Stand-in for the game's web servers, on 127.0.0.1 (the JDK's HTTP server).
 * It serves a folder as the update server (version.txt, maintenance.json,
 * manifest.json, release files). Every http(s) address whose host ends in
 * ".example" is routed here, with the same path and query.
 */
public final class StandInServer {
    private static HttpServer server;
    /** The folder served as is. */
    public static File root;

    private StandInServer() {}

    /** Starts the server once (per class loader) and routes the ".example" hosts to it. */
    public static synchronized void start() throws IOException {
        // Each Robolectric sandbox (class loader) has its own server; the routing (per JVM) follows the one in use.
        if (server != null) { System.setProperty("standin.port", String.valueOf(server.getAddress().getPort())); return; }
        root = Files.createTempDirectory("standin").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", StandInServer::serveFile);
        server.createContext("/register", new RegisterHost());
        AvatarHost.register();
        WorldHost.start();
        ReleaseHost.register();
        server.start();
        ShopHost.start();
        System.setProperty("standin.port", String.valueOf(server.getAddress().getPort()));
        route();
    }

    public static String base() { return "http://127.0.0.1:" + System.getProperty("standin.port"); }

    /** Writes a file into the served folder. */
    public static void put(String path, String text) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static void serveFile(HttpExchange x) throws IOException {
        File f = new File(root, x.getRequestURI().getPath());
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath()) || !f.isFile()) {
            send(x, 404, "not found");
            return;
        }
        send(x, 200, Files.readAllBytes(f.toPath()));
    }

    public static void send(HttpExchange x, int status, String body) throws IOException {
        send(x, status, body.getBytes("UTF-8"));
    }

    public static void send(HttpExchange x, int status, byte[] body) throws IOException {
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    /** Adds a path of one of the game's servers. */
    public static void handle(String path, HttpHandler h) { server.createContext(path, h); }

    /**
     * Installs, once per JVM, a URL handler for http and https: a host ending
     * in ".example" goes to this machine's stand-in (the port of the newest
     * server), anything else as it was.
     */
    private static void route() throws IOException {
        if (System.getProperty("standin.routed") != null) return;
        System.setProperty("standin.routed", "1");
        // Made before the factory, so these keep the JDK's own handlers.
        final URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                : new URLStreamHandler() {
                    @Override protected URLConnection openConnection(URL u) throws IOException {
                        if (u.getHost().endsWith(".example"))
                            return new URL(http, "http://127.0.0.1:" + System.getProperty("standin.port") + u.getFile()).openConnection();
                        return new URL(u.getProtocol().equals("https") ? https : http, u.toString()).openConnection();
                    }
                });
    }
}
