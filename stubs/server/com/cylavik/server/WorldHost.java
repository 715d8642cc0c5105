package com.cylavik.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game site's report and club services: the problem report
 * (POST /api/report on game-server.example), the club voice link (GET
 * /api/clubvoice on game.example) and the HD club mark upload (POST
 * /api/clubmark on avatars-host.example). Each wants the signed web login
 * (id, sig). Reports are kept in memory; a club's own voice invite is read
 * from clubvoice/<name>.txt in the served folder, else a game link is minted;
 * an uploaded mark is written to clubmark/c/<name>.png, where the served
 * folder hands it out.
 */
public final class WorldHost {
    /** Every report taken, oldest first: id, kind, text, character, version. */
    public static final List<Map<String, String>> REPORTS = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private WorldHost() {}

    static void start() {
        StandInServer.handle("/api/report", WorldHost::report);
        StandInServer.handle("/api/clubvoice", WorldHost::voice);
        // The avatars host's stand-in may hold the upload already.
        try { StandInServer.handle("/api/clubmark", WorldHost::mark); } catch (IllegalArgumentException taken) { }
    }

    private static void report(HttpExchange x) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        Map<String, String> f = form(new String(body(x), StandardCharsets.UTF_8));
        if (!"POST".equals(x.getRequestMethod())) { StandInServer.send(x, 405, "{\"ok\":false,\"error\":\"POST only.\"}"); return; }
        String id = account(q);
        if (id == null) { StandInServer.send(x, 401, "{\"ok\":false,\"error\":\"Log in again to send a report.\"}"); return; }
        String text = f.getOrDefault("text", "").trim();
        if (text.isEmpty()) { StandInServer.send(x, 400, "{\"ok\":false,\"error\":\"The report is empty.\"}"); return; }
        int number;
        synchronized (REPORTS) {
            for (Map<String, String> r : REPORTS)
                if (r.get("id").equals(id) && r.get("text").equals(text)) {
                    StandInServer.send(x, 409, "{\"ok\":false,\"error\":\"This report was sent already.\"}");
                    return;
                }
            Map<String, String> r = new HashMap<>(f);
            r.put("id", id);
            r.put("text", text);
            REPORTS.add(r);
            number = REPORTS.size();
        }
        StandInServer.send(x, 200, "{\"ok\":true,\"message\":\"Report #" + number + " reached the staff.\"}");
    }

    private static void voice(HttpExchange x) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        if (account(q) == null) { StandInServer.send(x, 401, "{\"error\":\"Log in again to use club voice.\"}"); return; }
        String name = q.getOrDefault("name", "").trim();
        if (!safe(name)) { StandInServer.send(x, 400, "{\"error\":\"No player name.\"}"); return; }
        File own = new File(StandInServer.root, "clubvoice/" + name + ".txt");
        String url = own.isFile() ? new String(Files.readAllBytes(own.toPath()), StandardCharsets.UTF_8).trim()
                : "https://game.example/clubvoice/link?t=" + Long.toHexString(RANDOM.nextLong());
        StandInServer.send(x, 200, "{\"ok\":true,\"url\":\"" + url.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    private static void mark(HttpExchange x) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        byte[] picture = body(x);
        if (account(q) == null) { StandInServer.send(x, 401, "{\"error\":\"Log in again to send the club mark.\"}"); return; }
        String name = q.getOrDefault("name", "").trim();
        if (!safe(name)) { StandInServer.send(x, 400, "{\"error\":\"No club name.\"}"); return; }
        // JPEG or PNG only, by their first bytes.
        boolean image = picture.length > 3 && ((picture[0] & 0xFF) == 0xFF && (picture[1] & 0xFF) == 0xD8
                || (picture[0] & 0xFF) == 0x89 && picture[1] == 'P' && picture[2] == 'N' && picture[3] == 'G');
        if (!image) { StandInServer.send(x, 415, "{\"error\":\"That is not a picture.\"}"); return; }
        File f = new File(StandInServer.root, "clubmark/c/" + name + ".png");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), picture);
        StandInServer.send(x, 200, "{\"ok\":true}");
    }

    /** The account of a signed web login (id, sig = seconds.sha256), else null. */
    private static String account(Map<String, String> q) {
        String id = q.get("id"), sig = q.get("sig");
        return id == null || id.isEmpty() || sig == null || !sig.matches("\\d{1,12}\\.[0-9a-f]{64}") ? null : id;
    }

    /** A name usable as a file name in the served folder. */
    private static boolean safe(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.startsWith(".");
    }

    private static byte[] body(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) { return in.readAllBytes(); }
    }

    /** Decodes "a=1&b=2" (query or form body). */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
