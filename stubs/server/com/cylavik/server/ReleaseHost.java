package com.cylavik.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the update server's release downloads, <base>/releases/<version>/...: a release's
 * files lie under root/releases/<version>/files/ (paths as in the manifest, "Client/...") and are
 * served one by one. The whole release is zipped from them when a "<name>.zip" is asked for; a zip
 * larger than PART bytes is published in parts instead: "<name>.zip.parts" lists
 * "<name>.zip.part<n> <size>" a line, and each part is that slice of the zip.
 */
final class ReleaseHost {
    private ReleaseHost() {}

    static final int PART = 64 * 1024;

    static void register() { StandInServer.handle("/releases/", ReleaseHost::serve); }

    private static void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        File root = StandInServer.root.getCanonicalFile();
        File f = new File(root, path).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath())) { StandInServer.send(x, 404, "not found"); return; }
        if (f.isFile()) { StandInServer.send(x, 200, Files.readAllBytes(f.toPath())); return; }
        // /releases/<version>/<name>.zip[.parts|.part<n>], made from that version's files
        File files = new File(f.getParentFile(), "files");
        String name = f.getName();
        int at = name.lastIndexOf(".zip");
        if (at < 0 || !files.isDirectory()) { StandInServer.send(x, 404, "not found"); return; }
        byte[] zip = zip(files);
        String tail = name.substring(at + 4);
        int parts = (zip.length + PART - 1) / PART;
        if (tail.isEmpty() && parts < 2) StandInServer.send(x, 200, zip);
        else if (tail.isEmpty() || parts < 2) StandInServer.send(x, 404, "not found");
        else if (tail.equals(".parts")) {
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < parts; i++)
                list.append(name, 0, at + 4).append(".part").append(i + 1).append(' ')
                    .append(Math.min(PART, zip.length - i * PART)).append('\n');
            StandInServer.send(x, 200, list.toString());
        } else if (tail.matches("\\.part[1-9][0-9]*") && Integer.parseInt(tail.substring(5)) <= parts) {
            int i = Integer.parseInt(tail.substring(5)) - 1;
            StandInServer.send(x, 200, Arrays.copyOfRange(zip, i * PART, Math.min(zip.length, (i + 1) * PART)));
        } else StandInServer.send(x, 404, "not found");
    }

    /** The same bytes on every call while the files stay as they are, so the parts fit together. */
    private static byte[] zip(File files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            add(z, files, "");
        }
        return out.toByteArray();
    }

    private static void add(ZipOutputStream z, File dir, String prefix) throws IOException {
        File[] list = dir.listFiles();
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) { add(z, f, prefix + f.getName() + "/"); continue; }
            ZipEntry e = new ZipEntry(prefix + f.getName());
            e.setTime(f.lastModified());
            z.putNextEntry(e);
            z.write(Files.readAllBytes(f.toPath()));
            z.closeEntry();
        }
    }
}
