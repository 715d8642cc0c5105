package com.cylavik.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game site's report and club voice services: the problem
 * report (POST /api/report on game-server.example, the form kind, text,
 * character, version) and the club voice link (GET /api/clubvoice on
 * game.example). Each wants the signed web login (id, sig; see Accounts).
 * Reports are kept in memory; a club's own voice invite is read from
 * clubvoice/<name>.txt in the served folder, else a game link is minted.
 */
public final class WorldHost {
    /** Every report taken, oldest first: id, kind, text, character, version. */
    public static final List<Map<String, String>> REPORTS = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private WorldHost() {}

    static void start() {
        StandInServer.handle("/api/report", WorldHost::report);
        StandInServer.handle("/api/clubvoice", WorldHost::voice);
    }

    private static void report(HttpExchange x) throws IOException {
        Map<String, String> q = Accounts.query(x.getRequestURI().getRawQuery());
        Map<String, String> f = Accounts.query(new String(body(x), StandardCharsets.UTF_8));
        if (!"POST".equals(x.getRequestMethod())) { StandInServer.send(x, 405, "{\"ok\":false,\"error\":\"POST only.\"}"); return; }
        String id = Accounts.signed(q);
        if (id == null) { StandInServer.send(x, 401, "{\"ok\":false,\"error\":\"Log in again to send a report.\"}"); return; }
        String text = f.getOrDefault("text", "").trim();
        if (text.isEmpty()) { StandInServer.send(x, 400, "{\"ok\":false,\"error\":\"The report is empty.\"}"); return; }
        if (!Arrays.asList("bug", "player", "account", "payment", "other").contains(f.get("kind"))) {
            StandInServer.send(x, 400, "{\"ok\":false,\"error\":\"Choose what the report is about.\"}");
            return;
        }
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
        Map<String, String> q = Accounts.query(x.getRequestURI().getRawQuery());
        if (Accounts.signed(q) == null) { StandInServer.send(x, 401, "{\"error\":\"Log in again to use club voice.\"}"); return; }
        String name = q.getOrDefault("name", "").trim();
        if (!safe(name)) { StandInServer.send(x, 400, "{\"error\":\"No player name.\"}"); return; }
        File own = new File(StandInServer.root, "clubvoice/" + name + ".txt");
        String url = own.isFile() ? new String(Files.readAllBytes(own.toPath()), StandardCharsets.UTF_8).trim()
                : "https://game.example/clubvoice/link?t=" + Long.toHexString(RANDOM.nextLong());
        StandInServer.send(x, 200, "{\"ok\":true,\"url\":\"" + url.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    /** A name usable as a file name in the served folder. */
    private static boolean safe(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.startsWith(".");
    }

    private static byte[] body(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) { return in.readAllBytes(); }
    }
}
