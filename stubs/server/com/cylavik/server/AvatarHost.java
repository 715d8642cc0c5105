package com.cylavik.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for the avatars host (avatars-host.example): players upload their character picture
 * and their club's mark, signed with the shared web auth, and everyone fetches them. The pictures
 * are files under StandInServer.root, avatar/<name>.jpg and clubmark/c/<club>.png, which the
 * server's folder serves for GET (404 when there is none).
 */
public final class AvatarHost {
    private AvatarHost() {}

    static void register() {
        StandInServer.handle("/api/avatar", x -> upload(x, "avatar", ".jpg"));
        StandInServer.handle("/api/clubmark", x -> upload(x, "clubmark/c", ".png"));
    }

    /** POST ?<auth>&name=..[&remove=1], body the picture: stores it, or drops it on remove. */
    private static void upload(HttpExchange x, String dir, String ext) throws IOException {
        Map<String, String> q = Accounts.query(x.getRequestURI().getRawQuery());
        byte[] body = x.getRequestBody().readAllBytes();
        String name = q.getOrDefault("name", "").trim();
        File folder = new File(StandInServer.root, dir), f = new File(folder, name + ext);
        if (!"POST".equals(x.getRequestMethod()) || Accounts.signed(q) == null) {
            StandInServer.send(x, 403, "{\"error\":\"Log in again to change pictures.\"}");
        } else if (name.isEmpty() || !f.getCanonicalFile().getParentFile().equals(folder.getCanonicalFile())) {
            StandInServer.send(x, 400, "{\"error\":\"No such name.\"}");
        } else {
            if ("1".equals(q.get("remove"))) f.delete();
            else {
                folder.mkdirs();
                Files.write(f.toPath(), body);
            }
            StandInServer.send(x, 200, "{\"ok\":true}");
        }
    }
}
