/*
 * Backend stand-in: the offline H5 bundle. publish(version) builds a small zip with one HTML page per
 * PageRoutes key and stores it with its MD5; GET h5-resource answers the newest one, GET h5/h5-<ver>.zip
 * serves the stored bytes (404 for a version never published).
 */
package edu.zenveza.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class H5Routes {
    static final String[] PAGES = {"index", "textbook", "mine", "schedule", "study", "wrongbook",
            "diagnosis", "evaluation", "course", "record"};
    /** Published bundles, version -> zip bytes, newest last. */
    public final Map<String, byte[]> bundles = new LinkedHashMap<>();
    private final Map<String, String> md5s = new LinkedHashMap<>();
    private StubServer server;

    private static final Map<StubServer, H5Routes> BY_SERVER = new java.util.WeakHashMap<>();

    public static H5Routes of(StubServer s) {
        synchronized (BY_SERVER) {
            return BY_SERVER.get(s);
        }
    }

    static void install(StubServer s) {
        H5Routes r = new H5Routes();
        r.server = s;
        synchronized (BY_SERVER) {
            BY_SERVER.put(s, r);
        }
        s.route("GET", "/h5-resource", false, r::resource);
        s.route("GET", "/h5/h5-(.+)\\.zip", false, r::zip);
    }

    public synchronized void publish(String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String p : PAGES) {
                zip.putNextEntry(new ZipEntry("pages/" + p + "/index.html"));
                zip.write(("<html><body><h1>" + p + " " + version + "</h1><script>window.__bridgeCallback="
                        + "function(id,r){document.body.append(id+':'+JSON.stringify(r))};"
                        + "AndroidBridge.httpAsync(JSON.stringify({path:'/uni/v3/edu/h5-resource',cbId:'cb_1'}));"
                        + "</script></body></html>").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        byte[] b = bytes.toByteArray();
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
        bundles.put(version, b);
        md5s.put(version, sb.toString());
    }

    private synchronized Object resource(StubServer.Req req) {
        Map<String, String> out = new LinkedHashMap<>();
        String newest = null;
        for (String v : bundles.keySet()) newest = v;
        if (newest == null) return out;
        out.put("h5ResourceVersion", newest);
        out.put("h5ResourceUrl", server.baseUrl() + StubServer.PREFIX + "/h5");
        out.put("md5", md5s.get(newest));
        return out;
    }

    private synchronized Object zip(StubServer.Req req) {
        byte[] b = bundles.get(req.groups[0]);
        if (b == null) throw new StubServer.Fail(404, "no bundle " + req.groups[0]);
        return b;
    }
}
