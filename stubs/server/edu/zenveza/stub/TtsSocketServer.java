/*
 * Stand-in for the cloud TTS WebSocket service that the com.altemex.cloud SDK (AltemexWebSocket) talks to, which
 * can't be had: a WebSocket on 127.0.0.1 (OkHttp's MockWebServer). The client connects with
 * ?appkey=&time=&sign=md5(appkey + time + secret) and sends one JSON request (text, vcn, speed, volume, pitch,
 * bright, user_id, format, sample); the answer is the audio in binary frames of 100 ms (16-bit mono PCM at the rate
 * asked: a 440 Hz tone, 60 ms per character), then {"code":0,"end":true}. A failure is {"code":...,"msg":...}:
 * 20306 unknown appkey, 20301 a wrong or stale sign, no text or a format other than pcm, 20302 an unknown voice.
 * Speech itself is not rebuilt.
 */
package edu.zenveza.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class TtsSocketServer {
    /** The one account's key and secret (random per server). */
    public final String appKey = hex(8);
    public final String secret = hex(16);
    /** Voices offered; an empty vcn takes the first. */
    public final Set<String> voices = Set.of("female", "male");
    /** Texts synthesized, in order. */
    public final List<String> texts = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();

    public TtsSocketServer start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Session(request.getRequestUrl()));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return this;
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/tts/v1";
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    private class Session extends WebSocketListener {
        private final HttpUrl url;

        Session(HttpUrl url) {
            this.url = url;
        }

        @Override
        public void onMessage(WebSocket ws, String message) {
            JsonObject req = JsonParser.parseString(message).getAsJsonObject();
            String text = req.has("text") ? req.get("text").getAsString() : "";
            String vcn = req.has("vcn") ? req.get("vcn").getAsString() : "";
            String time = String.valueOf(url.queryParameter("time"));
            int code = !appKey.equals(url.queryParameter("appkey")) ? 20306
                    : !md5(appKey + time + secret).equals(url.queryParameter("sign")) || !fresh(time) ? 20301
                    : text.isEmpty() || !"pcm".equals(req.get("format").getAsString()) ? 20301
                    : !vcn.isEmpty() && !voices.contains(vcn) ? 20302 : 0;
            if (code != 0) {
                ws.send("{\"code\":" + code + ",\"msg\":\"refused\"}");
                return;
            }
            texts.add(text);
            int rate = req.get("sample").getAsInt();
            byte[] pcm = new byte[rate * 60 / 1000 * text.length() * 2];
            for (int i = 0; i < pcm.length / 2; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            for (int i = 0; i < pcm.length; i += rate / 5) {
                ws.send(ByteString.of(pcm, i, Math.min(rate / 5, pcm.length - i)));
            }
            ws.send("{\"code\":0,\"end\":true}");
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }
    }

    private static boolean fresh(String time) {
        try {
            return Math.abs(System.currentTimeMillis() - Long.parseLong(time)) < 300_000;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
