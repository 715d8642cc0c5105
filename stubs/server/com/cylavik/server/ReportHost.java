package com.cylavik.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game server's problem-report API: POST /api/report?id=..&sig=.. with the form
 * kind, text, character, version. A report from a signed-in player with a known kind and some text
 * is kept (REPORTS, oldest first) and answered {"ok": true}; anything else gets {"error"}.
 */
public final class ReportHost {
    private ReportHost() {}

    /** The reports taken, each as its form fields plus "id". */
    public static final List<Map<String, String>> REPORTS = new ArrayList<>();

    static void register() { StandInServer.handle("/api/report", ReportHost::take); }

    private static void take(HttpExchange x) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        Map<String, String> f;
        try (InputStream in = x.getRequestBody()) { f = form(new String(in.readAllBytes(), "UTF-8")); }
        if (!"POST".equals(x.getRequestMethod()) || q.get("id") == null || q.get("sig") == null) {
            StandInServer.send(x, 403, "{\"ok\": false, \"error\": \"Please log in first.\"}");
        } else if (!Arrays.asList("bug", "player", "account", "payment", "other").contains(f.get("kind"))
                || f.getOrDefault("text", "").trim().isEmpty()) {
            StandInServer.send(x, 400, "{\"ok\": false, \"error\": \"Say what happened.\"}");
        } else {
            f.put("id", q.get("id"));
            synchronized (REPORTS) { REPORTS.add(f); }
            StandInServer.send(x, 200, "{\"ok\": true, \"message\": \"Sent.\"}");
        }
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }
}
