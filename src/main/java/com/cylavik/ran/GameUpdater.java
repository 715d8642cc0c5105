/*
 * Keeps a local game client directory in step with a remote release. It reads the latest version
 * and fetches a manifest, which is parsed only after its RSA signature checks out, and keeps only
 * entries with safe paths under the Client/ prefix. missing() compares those entries with the
 * files on disk and with a tab-separated index of verified hashes. The caller then picks either
 * one streamed archive (useZip, downloadZip) or per-file fetches on a four-thread pool (download),
 * and prefetch can stage files under updates-ready/<version> so fetch can move them into place
 * instead. Every file written is checked for size and SHA-256, goes through a .part file and a
 * rename, and is recorded in the index.
 */
package com.cylavik.ran;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Updates the classic client from a signed manifest. */
public class GameUpdater {
    public static final String DEFAULT_BASE = "https://updates.example";
    /**
     * Fraction of the whole manifest's size above which useZip prefers the archive; e.g. with 10
     * GB listed, more than 3 GB still to fetch selects the zip.
     */
    public static final double ZIP_SHARE = 0.30;
    /** RSA public key (modulus and exponent) that verifies the manifest signature. */
    static final String SIGN_MODULUS = "0uvxm66T01DGkMj/qMKFjA/NjEJ7VYdXx104EVy3izigOlQcLQai7vzIsANf+LmdFfeylCiIo/kgPU4OZTwbLTGekhRyOJEJuhMkC53hcim0acw3OeWnIxapnOIRKg0oHQyn4d3vpX6dAsdM7XfmbITzdJL6QCgUm2zPfMW5m5z2SB5ttGgVbnUhmDKNWwe7g27N/uE4ZGLbsPQxTJfQnPrdr2Wx5CE/W15GWQctXMolIXrDm4ITH+M/ZSPaibbV5PPJWVF323uRaCUL1WZzZIjMLSTSV3OWDKI2fmmTJ0RvegHhZm7kJOOHpNpjoJzYPlM+Ty1ne0/pSP/cjlyFIUlOUtGFB/SWI9yyZkznS49RF2INHcdgIn8RjGv2gJm++V187czAGgISreJGUW+NCOXntGSz/06DOmvO1ZVqZTByU3RdSe7aTcLVBzF8ZiNY1elc3uNTgQsf01WF1DJ6rD0RQD9J8YvkanGZpy8esYD8mPcc8jFlhYdBcqMKtr2d";
    /**
     * Read the same way as the modulus: Base64 bytes taken as an unsigned big-endian integer in
     * signedByUs.
     */
    static final String SIGN_EXPONENT = "AQAB";
    /**
     * Every accepted manifest path starts with this. It is stripped to get the path under dir, but
     * kept in full in download URLs and when matching zip entry names.
     */
    static final String PREFIX = "Client/";

    /**
     * path is the full manifest path including PREFIX, sha256 is 64 lowercase hex digits and size
     * is non-negative; manifest() drops any entry that breaks these rules.
     */
    public static class Entry { String path, sha256; long size; }
    public static class Manifest { String version; List<Entry> files = new ArrayList<>(); }

    /**
     * Thrown by open() on HTTP 429 so fetchTo can tell rate limiting apart from other failures and
     * back off longer.
     */
    static class Busy extends IOException {
        Busy(String m) { super(m); }
    }

    /** Minimal pacing across the worker pool so bursts of requests are less
      * likely to be answered with HTTP 429. */
    private static long nextRequest = 0;

    /**
     * Server root with no trailing slash, so every URL is built as base + "/...".
     */
    final String base;
    /**
     * Root of the installed client; also holds the index, the version file and the staging
     * directory.
     */
    final File dir;

    public GameUpdater(String base, File output) {
        String b = base == null || base.trim().isEmpty() ? DEFAULT_BASE : base.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        this.base = b;
        this.dir = output;
    }

    public String latestVersion() throws IOException {
        return text(base + "/version.txt").trim();
    }

    /**
     * Returns an empty string when the file is missing or unreadable. That never equals a manifest
     * version, because those need at least two characters.
     */
    public String installedVersion() {
        try {
            return new String(readAll(new FileInputStream(new File(dir, "client-version.txt"))), UTF8).trim();
        } catch (IOException ex) {
            return "";
        }
    }

    public Manifest manifest() throws IOException {
        byte[] manifest;
        // Both the manifest and its signature are fetched again on each attempt, so a pair read
        // while a new release is being published can match on a later try. Three failed checks, 3
        // s apart, end in an exception.
        for (int attempt = 1; ; attempt++) {
            manifest = bytes(base + "/manifest.json");
            String sig = new String(bytes(base + "/manifest.json.sig"), UTF8);
            if (signedByUs(manifest, sig)) break;
            if (attempt >= 3) throw new IOException("the update list is not signed by CYLAVIK");
            try { Thread.sleep(3000); } catch (InterruptedException ex) { throw new IOException(ex); }
        }
        // Parses exactly the bytes that were just verified, never a second download.
        Object o = new Json(new String(manifest, UTF8)).value();
        if (!(o instanceof Map)) throw new IOException("bad manifest");
        Map m = (Map)o;
        Manifest out = new Manifest();
        out.version = String.valueOf(m.get("version"));
        // The version must be 2 to 81 characters, start with a letter or digit and hold no "..",
        // because it later names a directory under updates-ready and appears in URLs.
        if (!out.version.matches("[A-Za-z0-9][A-Za-z0-9._-]{1,80}") || out.version.contains(".."))
            throw new IOException("bad manifest version");
        Object files = m.get("files");
        if (!(files instanceof List)) throw new IOException("bad manifest files");
        for (Object x : (List)files) {
            // Array items that are not objects are skipped without error.
            if (!(x instanceof Map)) continue;
            Map file = (Map)x;
            Entry e = new Entry();
            e.path = String.valueOf(file.get("path"));
            e.sha256 = String.valueOf(file.get("sha256")).toLowerCase();
            // A missing or non-numeric size becomes -1, so the check below drops the entry.
            e.size = file.get("size") instanceof Number ? ((Number)file.get("size")).longValue() : -1L;
            // Entries outside PREFIX, with a malformed hash or with a negative size are skipped
            // rather than failing the manifest. Uppercase hashes pass because they were lowercased
            // above.
            if (!e.path.startsWith(PREFIX) || !e.sha256.matches("[0-9a-f]{64}") || e.size < 0) continue;
            String p = e.path.substring(PREFIX.length());
            String low = p.toLowerCase();
            // Names ending in .exe, .dll or .pdb, in any case, never enter the list, so they are
            // neither checked nor downloaded.
            if (low.endsWith(".exe") || low.endsWith(".dll") || low.endsWith(".pdb")) continue;
            // Unlike a malformed entry, an unsafe path rejects the whole manifest.
            if (!safe(p)) throw new IOException("bad path " + e.path);
            out.files.add(e);
        }
        return out;
    }

    /**
     * Accepts only relative forward-slash paths whose segments are non-empty and not "." or "..",
     * so a path joined to dir stays inside it. "a/b.txt" passes; "a//b", "../x", "/x", anything
     * with a colon and anything with a backslash fail.
     */
    static boolean safe(String path) {
        if (path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(":"))
            return false;
        for (String p : path.split("/"))
            if (p.isEmpty() || p.equals(".") || p.equals("..")) return false;
        return true;
    }

    /**
     * Relies on e.path starting with PREFIX, which manifest() enforces.
     */
    static String local(Entry e) { return e.path.substring(PREFIX.length()); }

    /**
     * Returns the entries that still need fetching. A file counts as present when it has the
     * manifest size and either its index record agrees on hash and size or, with no record, its
     * hashed contents match. Matches found by hashing are added to the index so later runs can
     * skip the hashing.
     */
    public List<Entry> missing(Manifest manifest, final Progress pr) throws IOException {
        Map<String,String[]> index = readIndex();
        final List<Entry> out = new ArrayList<>();
        File verify = new File(dir, "verify-files.txt");
        // A verify-files.txt marker forces every file to be hashed again by discarding the index;
        // the marker is deleted after the pass, so it takes effect once.
        boolean forced = verify.isFile();
        if (forced) index.clear();
        boolean trusted = false;
        final int[] checked = {0};
        for (Entry e : manifest.files) {
            // Reports status every 500 entries, e.g. "Checking files 1000 / 2400".
            if (pr != null && (++checked[0] % 500) == 0)
                pr.status("Checking files " + checked[0] + " / " + manifest.files.size());
            if (pr != null && pr.cancelled()) throw new IOException("cancelled");
            File f = new File(dir, local(e));
            String[] cached = index.get(local(e));
            // A wrong size, or an index record that disagrees with the manifest, is enough to
            // refetch without hashing.
            if (!f.isFile() || f.length() != e.size ||
                (cached != null && (!cached[0].equals(e.sha256) || Long.parseLong(cached[1]) != e.size))) {
                out.add(e);
                continue;
            }
            // A matching index record is accepted without reading the file.
            if (cached != null) continue;
            if (!sha256(f).equals(e.sha256)) { out.add(e); continue; }
            index.put(local(e), new String[]{e.sha256, Long.toString(e.size)});
            trusted = true;
        }
        // The index is rewritten only when hashing added records or forced mode rebuilt it.
        if (trusted || forced) writeIndex(index);
        if (forced) verify.delete();
        return out;
    }

    /**
     * Sum of entry sizes, used as the progress total and in useZip's threshold.
     */
    public static long bytes(List<Entry> files) {
        long n = 0;
        for (Entry e : files) n += e.size;
        return n;
    }

    /**
     * Counts the bytes of missing entries not yet staged at full length and picks the zip when
     * that exceeds ZIP_SHARE of the whole manifest. Staged files are judged by length only here,
     * not by hash.
     */
    public boolean useZip(Manifest manifest, List<Entry> missing) {
        long parts = 0;
        for (Entry e : missing) {
            File staged = new File(readyDir(manifest.version), local(e));
            // length() returns 0 for a file that does not exist, so an unstaged entry with a
            // non-zero size counts in full.
            if (staged.length() != e.size) parts += e.size;
        }
        return parts > bytes(manifest.files) * ZIP_SHARE;
    }

    /** Only one update is kept prepared. */
    File readyDir(String version) {
        // Staging directory for one version under dir/updates-ready; the version was restricted to
        // safe characters by manifest().
        return new File(new File(dir, "updates-ready"), version);
    }

    /**
     * True only once prefetch has written its "complete" marker for that version under
     * destination.
     */
    public static boolean isReady(File destination, String version) {
        return version != null && !version.isEmpty() &&
            new File(new File(new File(destination, "updates-ready"), version), "complete").isFile();
    }

    /**
     * Downloads missing entries into the staging directory without touching the live client, then
     * writes a "complete" marker. Staged files that already match in size and hash are counted
     * toward progress and skipped, so an interrupted prefetch resumes where it stopped.
     */
    public void prefetch(Manifest manifest, List<Entry> missing, final Progress progress) throws IOException {
        File root = new File(dir, "updates-ready");
        File ready = readyDir(manifest.version);
        File[] old = root.listFiles();
        // Staging directories for every other version are removed first.
        if (old != null) for (File item : old) if (!item.getName().equals(manifest.version)) deleteAll(item);
        ready.mkdirs();
        long total = bytes(missing);
        AtomicLong got = new AtomicLong();
        for (Entry item : missing) {
            File staged = new File(ready, local(item));
            if (staged.length() == item.size && sha256(staged).equals(item.sha256)) {
                got.addAndGet(item.size);
                if (progress != null) progress.bytes(got.get(), total);
                continue;
            }
            fetchTo(manifest.version, item, staged, got, total, progress);
        }
        // Written last; if any fetch throws, the marker is absent and isReady stays false.
        writeText(new File(ready, "complete"), manifest.version);
    }

    /**
     * Deletes depth first so each directory is empty before its own delete; failures are ignored.
     */
    static void deleteAll(File item) {
        File[] children = item.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        item.delete();
    }

    /**
     * Streams the release archive through ZipInputStream without saving the archive, extracting
     * only entries named like a missing manifest path. Each one must match its size and SHA-256
     * before it replaces the live file. Entries that fail are dropped silently and show up again
     * in the next missing() pass.
     */
    public void downloadZip(final Manifest m, List<Entry> missing, final Progress pp) throws IOException {
        Map<String,Entry> wanted = new HashMap<>();
        // Keyed by the full manifest path including PREFIX, which is compared with the archive's
        // entry names.
        for (Entry e : missing) wanted.put(e.path, e);
        Map<String,String[]> index = readIndex();
        final String url = base + "/releases/" + m.version + "/" +
            "CYLAVIK-RAN-ONLINE-CLASSIC-" + m.version + ".zip";
        List<String> parts = new ArrayList<>();
        long partsTotal = 0;
        try {
            // Each line reads "name size". Only lines with exactly two fields and a name fitting
            // the part pattern count, and their declared sizes add up to the progress total.
            // Trimming also strips a trailing carriage return.
            for (String line : text(url + ".parts").split("\n")) {
                String[] c = line.trim().split(" ");
                if (c.length == 2 && c[0].matches("CYLAVIK-RAN-ONLINE-CLASSIC-[A-Za-z0-9._-]+\\.zip\\.part[0-9]+")) {
                    parts.add(c[0]);
                    partsTotal += Long.parseLong(c[1]);
                }
            }
        } catch (Exception ignored) { parts.clear(); } // single-zip fallback
        // Stitch the byte-split release parts into one stream for the unzipper.
        final List<String> chunks = parts;
        final List<HttpURLConnection> sources = new ArrayList<>();
        try {
            InputStream raw;
            long length;
            if (!chunks.isEmpty()) {
                // Opens each part only when the previous one is exhausted. nextElement cannot
                // throw checked exceptions, so an IOException is wrapped here and unwrapped in the
                // catch below; each connection is kept in sources so the finally block can close
                // it.
                raw = new SequenceInputStream(new Enumeration<InputStream>() {
                    int next = 0;
                    @Override public boolean hasMoreElements() { return next < chunks.size(); }
                    @Override public InputStream nextElement() {
                        try {
                            HttpURLConnection c = open(base + "/releases/" + m.version + "/" + chunks.get(next++));
                            sources.add(c);
                            return c.getInputStream();
                        } catch (IOException ex) { throw new UncheckedIOException(ex); }
                    }
                });
                length = partsTotal;
            } else {
                HttpURLConnection c = open(url);
                sources.add(c);
                // Can be -1 when the server sends no length; it is passed to progress unchanged.
                length = c.getContentLengthLong();
                raw = c.getInputStream();
            }
            final long size = length;
            try (InputStream source = raw) {
                // Counts compressed bytes as they arrive from the network, so progress tracks
                // download volume rather than extracted sizes.
                InputStream counted = new FilterInputStream(source) {
                    long got = 0;
                    @Override public int read() throws IOException {
                        int c = super.read(); if (c >= 0) tick(1); return c;
                    }
                    @Override public int read(byte[] b, int off, int len) throws IOException {
                        int n = super.read(b, off, len); if (n > 0) tick(n); return n;
                    }
                    void tick(int n) { got += n; if (pp != null) pp.bytes(got, size); }
                };
                ZipInputStream zip = new ZipInputStream(counted);
                byte[] buffer = new byte[65536];
                ZipEntry entry; int done = 0;
                while ((entry = zip.getNextEntry()) != null) {
                    if (pp != null && pp.cancelled()) throw new IOException("cancelled");
                    // Backslashes are turned into slashes so archives built with Windows
                    // separators still match.
                    Entry wantedItem = wanted.get(entry.getName().replace('\\', '/'));
                    if (wantedItem == null || entry.isDirectory()) continue;
                    File out = new File(dir, local(wantedItem));
                    File part = new File(out.getPath() + ".part");
                    out.getParentFile().mkdirs();
                    MessageDigest digest;
                    try { digest = MessageDigest.getInstance("SHA-256"); }
                    catch (NoSuchAlgorithmException ex) { throw new IOException(ex); }
                    long wrote = 0; int n;
                    try (OutputStream output = new FileOutputStream(part)) {
                        while ((n = zip.read(buffer)) > 0) {
                            output.write(buffer, 0, n);
                            digest.update(buffer, 0, n);
                            wrote += n;
                        }
                    }
                    // Checks the byte count and the hash of what was actually extracted against
                    // the manifest entry.
                    if (wrote != wantedItem.size || !hex(digest.digest()).equals(wantedItem.sha256)) {
                        part.delete(); continue;
                    }
                    // The old file is deleted first because File.renameTo behaves differently
                    // across platforms when the target exists.
                    if (out.exists()) out.delete();
                    if (!part.renameTo(out)) throw new IOException("cannot write " + out);
                    index.put(local(wantedItem), new String[]{wantedItem.sha256, Long.toString(wantedItem.size)});
                    // Saves the index every 200 files so a later failure keeps most of the
                    // progress.
                    if (++done % 200 == 0) writeIndex(index);
                    if (pp != null && done % 50 == 0) pp.status("Unpacking " + done + " / " + missing.size());
                }
            }
        } catch (UncheckedIOException ex) {
            // Restores the IOException that nextElement had to wrap.
            throw ex.getCause();
        } finally {
            for (HttpURLConnection c : sources) c.disconnect();
            // Runs on failure and cancel too, so files already extracted stay recorded.
            writeIndex(index);
        }
    }

    /**
     * Fetches each missing entry on a four-thread pool, recording each finished file in an index
     * shared under a lock on the map. After full success it writes the installed version and
     * removes staging; otherwise the index is saved and the first error is thrown.
     */
    public void download(final Manifest m, List<Entry> missing, final Progress p) throws IOException {
        final long total = bytes(missing);
        final AtomicLong done = new AtomicLong();
        final Map<String,String[]> index = readIndex();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Void>> work = new ArrayList<>();
        for (final Entry e : missing) {
            work.add(pool.submit(new Callable<Void>() {
                @Override public Void call() throws Exception {
                    // A task that starts after cancellation fails at once without downloading.
                    if (p != null && p.cancelled()) throw new IOException("cancelled");
                    fetch(m.version, e, done, total, p);
                    // The map is a plain HashMap shared by all workers, so every access holds its
                    // lock.
                    synchronized (index) {
                        index.put(local(e), new String[]{e.sha256, Long.toString(e.size)});
                    }
                    return null;
                }
            }));
        }
        pool.shutdown();
        IOException failure = null;
        try {
            int finished = 0;
            for (Future<Void> future : work) {
                try { future.get(); }
                catch (ExecutionException ex) {
                    // Only the first failure is kept; a cause that is not an IOException gets
                    // wrapped.
                    if (failure == null) failure = ex.getCause() instanceof IOException
                        ? (IOException)ex.getCause() : new IOException(ex.getCause());
                    pool.shutdownNow();
                    // Tasks shutdownNow drained never complete, so their futures are not waited on.
                    break;
                }
                // Saves the index every 200 completed tasks.
                if (++finished % 200 == 0) synchronized (index) { writeIndex(index); }
            }
            pool.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException ex) { failure = new IOException("interrupted"); }
        synchronized (index) { writeIndex(index); }
        if (failure != null) throw failure;
        // The version is written only after every file succeeded, so installedVersion never names
        // a half-applied update.
        markInstalled(m);
        deleteAll(new File(dir, "updates-ready"));
    }

    public void markInstalled(Manifest manifest) throws IOException {
        writeText(new File(dir, "client-version.txt"), manifest.version);
    }

    void fetch(String version, Entry e, AtomicLong done, long total, Progress p) throws IOException {
        File out = new File(dir, local(e));
        File staged = new File(readyDir(version), local(e));
        if (staged.length() == e.size && sha256(staged).equals(e.sha256)) {
            out.getParentFile().mkdirs();
            if ((!out.exists() || out.delete()) && staged.renameTo(out)) {
                // Moved staged bytes count toward progress as if downloaded.
                long got0 = done.addAndGet(e.size); if (p != null) p.bytes(got0, total);
                return;
            }
        }
        // Reached when nothing is staged, the staged copy fails its check, or the old file cannot
        // be removed or the rename fails.
        fetchTo(version, e, out, done, total, p);
    }

    /**
     * Downloads one entry to out through a .part file, with up to six attempts. Each segment of
     * the full path is URL-encoded with '+' turned into %20; e.g. "Client/My File.dat" becomes
     * "Client/My%20File.dat".
     */
    void fetchTo(String version, Entry e, File out, AtomicLong done, long total, Progress p) throws IOException {
        StringBuilder url = new StringBuilder();
        for (String x : e.path.split("/")) {
            if (url.length() > 0) url.append('/');
            url.append(URLEncoder.encode(x, "UTF-8").replace("+", "%20"));
        }
        String source = base + "/releases/" + URLEncoder.encode(version, "UTF-8") + "/files/" + url;
        File part = new File(out.getPath() + ".part");
        out.getParentFile().mkdirs();
        IOException last = null;
        for (int attempt = 0; attempt < 6; attempt++) {
            long wrote = 0;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                throttle();
                HttpURLConnection c = open(source);
                try (InputStream in = c.getInputStream(); OutputStream o = new FileOutputStream(part)) {
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) > 0) {
                        o.write(b, 0, n); digest.update(b, 0, n); wrote += n;
                        // done is shared by all workers, so the progress total covers every
                        // concurrent download.
                        long got = done.addAndGet(n); if (p != null) p.bytes(got, total);
                        if (p != null && p.cancelled()) throw new IOException("cancelled");
                    }
                } finally { c.disconnect(); }
                // A size or hash mismatch throws into the retry handler, the same as a network
                // error.
                if (wrote != e.size || !hex(digest.digest()).equals(e.sha256))
                    throw new IOException("checksum " + e.path);
                if (out.exists() && !out.delete()) throw new IOException("cannot replace " + out);
                if (!part.renameTo(out)) throw new IOException("cannot write " + out);
                return;
            } catch (IOException ex) {
                // Removes this attempt's bytes from the shared counter so progress does not
                // overcount across retries, and deletes the partial file.
                last = ex; done.addAndGet(-wrote); part.delete();
                // Cancellation is passed on at once, never retried.
                if ("cancelled".equals(ex.getMessage())) throw ex;
                // Rate limiting waits 3, 6, 9 and so on up to 18 s by attempt; other errors wait 1
                // s.
                try { Thread.sleep(ex instanceof Busy ? (attempt + 1) * 3000L : 1000); }
                catch (InterruptedException interrupted) { throw new IOException("interrupted"); }
            } catch (NoSuchAlgorithmException ex) { throw new IOException(ex); }
        }
        throw last;
    }

    /**
     * Reserves a start slot 100 ms after the later of now and the previous reservation, under the
     * class lock, then sleeps outside it. Three threads arriving in the same millisecond wait 0,
     * 100 and 200 ms.
     */
    static void throttle() throws IOException {
        long wait;
        synchronized (GameUpdater.class) {
            long now = System.currentTimeMillis();
            wait = Math.max(0, nextRequest - now);
            nextRequest = Math.max(now, nextRequest) + 100;
        }
        if (wait > 0) try { Thread.sleep(wait); }
        catch (InterruptedException ex) { throw new IOException("interrupted"); }
    }

    /**
     * Reads the status code immediately, so callers get only a connection that returned 200. Any
     * other status disconnects and throws, with 429 thrown as Busy; timeouts are 15 s to connect
     * and 60 s per read.
     */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        c.setRequestProperty("User-Agent", "CYLAVIK-Android");
        int code = c.getResponseCode();
        if (code == 429) {
            c.disconnect();
            throw new Busy("HTTP 429 " + url);
        }
        if (code != 200) { c.disconnect(); throw new IOException("HTTP " + code + " " + url); }
        return c;
    }

    /**
     * Builds the public key from the two Base64 constants as unsigned integers and checks a
     * SHA256withRSA signature over the raw manifest bytes. Any exception, including an undecodable
     * signature, returns false, which manifest() treats as a mismatch.
     */
    static boolean signedByUs(byte[] data, String signature) {
        try {
            RSAPublicKeySpec spec = new RSAPublicKeySpec(
                new BigInteger(1, Base64.decode(SIGN_MODULUS, 0)),
                new BigInteger(1, Base64.decode(SIGN_EXPONENT, 0)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(spec));
            verifier.update(data);
            return verifier.verify(Base64.decode(signature.trim(), 0));
        } catch (Exception ex) { return false; }
    }

    /**
     * Whole response body in memory; the connection is closed whether or not reading succeeds.
     */
    static byte[] bytes(String url) throws IOException {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) { return readAll(in); }
        finally { c.disconnect(); }
    }

    /**
     * Like bytes(url), but decoded as UTF-8.
     */
    static String text(String url) throws IOException {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) { return new String(readAll(in), UTF8); }
        finally { c.disconnect(); }
    }

    /**
     * Reads until read returns 0 or less, and closes the stream in every case; also used for local
     * files.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toByteArray();
        } finally { in.close(); }
    }

    /**
     * Lowercase hex so it compares directly with manifest hashes.
     */
    static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) digest.update(b, 0, n);
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException ex) { throw new IOException(ex); }
    }

    /**
     * Two lowercase digits per byte, masked to unsigned; e.g. byte -1 gives "ff".
     */
    static String hex(byte[] input) {
        StringBuilder out = new StringBuilder();
        for (byte b : input) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Creates parent directories and replaces any existing content.
     */
    static void writeText(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), UTF8)) {
            writer.write(text);
        }
    }

    /**
     * One line per file in the form path TAB sha256 TAB size. Lines without exactly three fields
     * are skipped, and an unreadable file gives an empty map, so every file gets hashed again.
     */
    Map<String,String[]> readIndex() {
        Map<String,String[]> out = new HashMap<>();
        File file = new File(dir, ".cylavik-files");
        if (!file.isFile()) return out;
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), UTF8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] c = line.split("\t");
                if (c.length == 3) out.put(c[0], new String[]{c[1], c[2]});
            }
        } catch (IOException ignored) {}
        return out;
    }

    /**
     * Rewrites the whole map to a temporary file, then deletes the old index and renames the new
     * one into place. Callers in download hold the map's lock while it iterates.
     */
    void writeIndex(Map<String,String[]> files) throws IOException {
        File file = new File(dir, ".cylavik-files");
        File tmp = new File(dir, ".cylavik-files.tmp");
        dir.mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), UTF8)) {
            for (Map.Entry<String,String[]> item : files.entrySet())
                writer.write(item.getKey() + "\t" + item.getValue()[0] + "\t" +
                    item.getValue()[1] + "\n");
        }
        file.delete();
        if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
    }

    /**
     * In download, bytes and cancelled are called from several pool threads at once.
     */
    public interface Progress {
        void status(String text);
        void bytes(long done, long total);
        boolean cancelled();
    }

    /**
     * Small recursive-descent parser with a cursor i: objects become HashMap, arrays ArrayList,
     * integers Long and other numbers Double.
     */
    static class Json {
        private final String s; private int i = 0;
        /**
         * Drops a leading byte-order mark.
         */
        Json(String s) { this.s = s.startsWith("\uFEFF") ? s.substring(1) : s; }
        Object value() throws IOException {
            ws(); if (i >= s.length()) throw new IOException("json: end");
            char c = s.charAt(i);
            if (c == '{') { i++; Map<String,Object> m = new HashMap<>(); ws(); if (peek('}')) { i++; return m; }
                // Keys must be strings; for a duplicate key the last value wins.
                while (true) { ws(); String k = str(); ws(); expect(':'); m.put(k, value()); ws(); if (peek(',')) { i++; continue; } expect('}'); return m; } }
            if (c == '[') { i++; List<Object> a = new ArrayList<>(); ws(); if (peek(']')) { i++; return a; }
                while (true) { a.add(value()); ws(); if (peek(',')) { i++; continue; } expect(']'); return a; } }
            if (c == '"') return str();
            // Literals are matched by prefix only.
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            // Collects any run of sign, digit, dot and exponent characters; "12" gives Long 12 and
            // "1.5e3" gives Double 1500.0.
            int a = i; while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(a, i); if (n.isEmpty()) throw new IOException("json: bad value at " + a);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }
        private String str() throws IOException {
            expect('"'); StringBuilder r = new StringBuilder();
            while (i < s.length()) { char c = s.charAt(i++);
                if (c == '"') return r.toString();
                if (c != '\\') { r.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case '"': case '\\': case '/': r.append(c); break;
                    case 'b': r.append('\b'); break;
                    case 'f': r.append('\f'); break;
                    case 'n': r.append('\n'); break;
                    case 'r': r.append('\r'); break;
                    case 't': r.append('\t'); break;
                    case 'u': r.append((char)Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: r.append(c); break;
                } }
            throw new IOException("json: open string");
        }
        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean peek(char c) { return i < s.length() && s.charAt(i) == c; }
        /**
         * Moves past c only when it is the next character, otherwise reports the position.
         */
        private void expect(char c) throws IOException { if (!peek(c)) throw new IOException("json: '" + c + "' expected at " + i); i++; }
    }

    /**
     * Charset for every text read or written here.
     */
    static final Charset UTF8 = Charset.forName("UTF-8");
}
