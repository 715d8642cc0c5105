package com.cylavik.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game's E-Point item shop server: the listing
 * (/itemshop?id=&sig=&fmt=json), the item icons (/shop/icons/<id>.png, files in
 * the served folder), a purchase (POST /shop/buy) and the credit of a Google Play
 * purchase (POST /shop/playbuy). It keeps an item table and, per account, its
 * E-Points and what it bought; a buy deducts the points and is refused when they
 * are short. A Play token is credited once, and only when Play paid it: as the
 * billing stand-in never takes a payment, only a test registers one (paid).
 * Requests name the account with the
 * game's web auth (id, sig), checked by Accounts, which holds the passwords.
 */
public final class ShopHost {
    private ShopHost() {}

    private static final class Account {
        long points;
        final List<String> bought = new ArrayList<>();
        Account(long points) { this.points = points; }
    }

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    /** Play purchase tokens already credited. */
    private static final Map<String, String> TOKENS = new HashMap<>();
    /** Play purchase tokens paid, with their pack. */
    private static final Map<String, String> PAID = new HashMap<>();

    /** id, name, kind, info, dur, price, was, sale, cat, sub, sex, cls (comma list), game item "a/b", colour. */
    private static final Object[][] ITEMS = {
        {1, "Brawler Battle Suit", "Costume", "A sturdy suit for brawlers.", "30 days", 300, 0, 0, 1, "", "M", "Brawler", "12/7", 0xFFB04A4A},
        {2, "Swordsman Silk Dress", "Costume", "Light silk for swordswomen.", "", 450, 600, 25, 1, "", "F", "Swordsman", "12/8", 0xFF4A6AB0},
        {3, "2x EXP Scroll", "Boost", "Doubles EXP for 5 hours.", "5 hours", 120, 0, 0, 2, "EXP", "", "", "", 0xFF4AB06A},
        {4, "Lucky Charm", "Boost", "More drops for an hour.", "1 hour", 0, 0, 0, 2, "Drop", "", "", "", 0xFFB0A04A},
    };
    private static final String CATS = "[{\"id\":1,\"name\":\"Costumes\",\"filters\":[{\"f\":\"k\",\"v\":[\"Brawler\",\"Swordsman\"]},"
            + "{\"f\":\"x\",\"v\":[\"M\",\"F\"]}]},{\"id\":2,\"name\":\"Boosts\",\"filters\":[{\"f\":\"t\",\"v\":[\"EXP\",\"Drop\"]}]}]";

    /** Adds the shop's paths to the stand-in server and lays the icon files. */
    static void start() throws IOException {
        for (Object[] it : ITEMS) icon((Integer) it[0], (Integer) it[13]);
        StandInServer.handle("/itemshop", x -> serve(x, ShopHost::listing));
        StandInServer.handle("/shop/buy", x -> serve(x, ShopHost::buy));
        StandInServer.handle("/shop/playbuy", x -> serve(x, ShopHost::playbuy));
    }

    /** Opens (or resets) an account with its password and E-Points. */
    public static synchronized void account(String name, String password, long points) {
        Accounts.add(name, password);
        ACCOUNTS.put(name, new Account(points));
    }

    /** Play's word that this purchase token was paid for this pack. */
    public static synchronized void paid(String token, String sku) { PAID.put(token, sku); }

    public static synchronized long points(String name) { return ACCOUNTS.get(name).points; }

    /** What the account bought, as "<game item> x<qty>", oldest first. */
    public static synchronized List<String> bought(String name) { return new ArrayList<>(ACCOUNTS.get(name).bought); }

    private interface Page { String answer(Account a, Map<String, String> q); }

    private static void serve(HttpExchange x, Page page) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        if ("POST".equals(x.getRequestMethod()))
            q.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String body;
        synchronized (ShopHost.class) {
            String id = Accounts.signed(q);
            Account a = id == null ? null : ACCOUNTS.get(id);
            body = a == null ? "{\"ok\":false,\"error\":\"Log in again to use the shop.\"}" : page.answer(a, q);
        }
        x.getResponseHeaders().set("Content-Type", "application/json");
        StandInServer.send(x, 200, body);
    }

    private static String listing(Account a, Map<String, String> q) {
        StringBuilder sb = new StringBuilder("{\"ok\":true,\"points\":" + a.points + ",\"items\":[");
        for (Object[] it : ITEMS) {
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            StringBuilder cls = new StringBuilder();
            for (String c : ((String) it[11]).split(",")) if (!c.isEmpty()) cls.append(cls.length() == 0 ? "" : ",").append(str(c));
            sb.append(String.format(Locale.US, "{\"id\":%d,\"name\":%s,\"kind\":%s,\"info\":%s,\"dur\":%s,\"price\":%d,\"was\":%d,"
                    + "\"sale\":%d,\"cat\":%d,\"sub\":%s,\"sex\":%s,\"cls\":[%s],\"icon\":\"/shop/icons/%d.png\",\"item\":%s}",
                    it[0], str(it[1]), str(it[2]), str(it[3]), str(it[4]), it[5], it[6], it[7], it[8], str(it[9]), str(it[10]),
                    cls, it[0], str(it[12])));
        }
        return sb.append("],\"cats\":").append(CATS).append('}').toString();
    }

    private static String buy(Account a, Map<String, String> q) {
        Object[] it = null;
        for (Object[] i : ITEMS) if (String.valueOf(i[0]).equals(q.get("product"))) it = i;
        int qty = num(q.get("qty"));
        if (it == null) return "{\"ok\":false,\"error\":\"No such item.\"}";
        if (qty < 1 || qty > 20) return "{\"ok\":false,\"error\":\"Buy 1 to 20 at a time.\"}";
        long cost = (Integer) it[5] * (long) qty;
        if (cost > a.points) return "{\"ok\":false,\"error\":\"Not enough E-Points.\"}";
        a.points -= cost;
        a.bought.add(it[12] + " x" + qty);
        return "{\"ok\":true,\"bought\":" + qty + "}";
    }

    /** A paid Play pack "ep_<n>" credits n E-Points and the pack's bonus, once per purchase token. */
    private static String playbuy(Account a, Map<String, String> q) {
        String sku = q.getOrDefault("product", ""), token = q.get("token");
        if (!sku.matches("ep_[0-9]{1,6}") || token == null || !sku.equals(PAID.get(token)))
            return "{\"ok\":false,\"error\":\"Unknown purchase.\"}";
        long n = Long.parseLong(sku.substring(3));
        long ep = n + (n >= 4999 ? 1250 : n >= 2999 ? 600 : n >= 1999 ? 350 : n >= 999 ? 150 : n >= 499 ? 50 : n >= 249 ? 20 : n >= 99 ? 5 : 0);
        boolean already = TOKENS.containsKey(token);
        if (!already) {
            TOKENS.put(token, sku);
            a.points += ep;
        }
        return "{\"ok\":true,\"already\":" + already + ",\"ep\":" + ep + ",\"points\":" + a.points + "}";
    }

    /** A solid tile in the item's colour, as the shop's icon file. */
    private static void icon(int id, int argb) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRoundRect(4, 4, 56, 56, 12, 12);
        g.dispose();
        File f = new File(StandInServer.root, "shop/icons/" + id + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String part : s.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; }
    }

    private static String str(Object s) {
        return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
