/*
 * Backend stand-in: uploaded files (resources/upLoadAndroidResource, a multipart form with "file" and "userId").
 * Each upload is kept in memory and served back at the address the answer gives; the app makes QR codes of it.
 * Files the other routes keep (past papers, update APKs) are served the same way, through serve().
 */
package edu.zenveza.stub;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceRoutes {
    /** One uploaded file. */
    public static class Upload {
        public String id;
        public String userId;
        public String fileName;
        public byte[] bytes;
        public String url;
    }

    public final List<Upload> uploads = new ArrayList<>();
    /** Key -> the bytes served at resources/files/{key}/{name}. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final StubServer server;

    private ResourceRoutes(StubServer server) {
        this.server = server;
    }

    static void install(StubServer s) {
        ResourceRoutes r = new ResourceRoutes(s);
        s.resources = r;
        s.route("POST", "/resources/upLoadAndroidResource", false, r::upload);
        s.route("GET", "/resources/files/([^/]+)/[^/]+", false, r::file);
    }

    private synchronized Object upload(StubServer.Req req) {
        Map<String, byte[]> fields = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        parseMultipart(req, fields, names);
        if (!fields.containsKey("file")) throw new StubServer.Fail(400, "no file");
        Upload u = new Upload();
        u.id = String.valueOf(ids.incrementAndGet());
        u.fileName = names.getOrDefault("file", "file");
        u.bytes = fields.get("file");
        u.userId = fields.containsKey("userId") ? new String(fields.get("userId"), StandardCharsets.UTF_8) : req.userId;
        u.url = serve(u.id, u.fileName, u.bytes);
        uploads.add(u);
        JsonObject data = new JsonObject();
        // the app strips the first and last character of "result" (the server sends the address quoted)
        data.addProperty("result", "\"" + u.url + "\"");
        return data;
    }

    /** Keeps the bytes under the key (a second call replaces them) and gives their address, ending in the name. */
    public String serve(String key, String name, byte[] bytes) {
        files.put(key, bytes);
        return server.baseUrl() + StubServer.PREFIX + "/resources/files/" + key + "/" + name;
    }

    private Object file(StubServer.Req req) {
        byte[] bytes = files.get(req.groups[0]);
        if (bytes == null) throw new StubServer.Fail(404, "no such file");
        return bytes;
    }

    /** Splits a multipart/form-data body into its fields (name -> bytes) and file names (name -> filename). */
    static void parseMultipart(StubServer.Req req, Map<String, byte[]> fields, Map<String, String> names) {
        String type = req.contentType == null ? "" : req.contentType;
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] raw = req.raw;
        int pos = indexOf(raw, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length;
            if (start + 2 <= raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
            int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(raw, boundary, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
            String name = attr(head, "name");
            String file = attr(head, "filename");
            byte[] body = java.util.Arrays.copyOfRange(raw, headEnd + 4, next - 2);
            if (name != null) {
                fields.put(name, body);
                if (file != null) names.put(name, file);
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        return head.substring(s, head.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
