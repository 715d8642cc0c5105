/*
 * Handles each exchange on its own: GET returns the fixed form, other methods besides POST get 405
 * with an empty body, and a POST body is read as URL-encoded pairs, then answered with a result
 * page whose status is 200 whether or not the account was made.
 */
package com.cylavik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game portal's registration page (https://game-portal.example/register):
 * GET serves the sign-up form, POST creates the account in Accounts, so it can sign the
 * web requests then; a name already taken (in any case) or a blank field gives an error page.
 */
final class RegisterHost implements HttpHandler {
    @Override public void handle(HttpExchange x) throws IOException {
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        if ("GET".equals(x.getRequestMethod())) {
            StandInServer.send(x, 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Create account</title></head><body>"
                    + "<h1>Create account</h1>"
                    + "<form method=\"post\" action=\"/register\">"
                    + "<label for=\"u\">Username</label><input id=\"u\" name=\"username\" maxlength=\"16\">"
                    + "<label for=\"p\">Password</label><input id=\"p\" name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Create account</button>"
                    + "</form></body></html>");
            return;
        }
        if (!"POST".equals(x.getRequestMethod())) {
            StandInServer.send(x, 405, "");
            return;
        }
        Map<String, String> form = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = form.getOrDefault("username", "").trim();
        String pass = form.getOrDefault("password", "");
        String error = user.isEmpty() || pass.isEmpty() ? "Enter a username and a password."
                : !Accounts.open(user, pass) ? "That username is taken." : null;
        StandInServer.send(x, 200, error != null
                ? page("Registration failed", error)
                : page("Account created", "You can log in now."));
    }

    private static String page(String h1, String p) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h1>" + h1 + "</h1><p>" + p + "</p></body></html>";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
