/*
 * Runs a text-to-speech session. start reads the host, keys and voice settings from a ConfigStore,
 * builds a signed URL and opens a WebSocket with the request from TtsHelper. socketListener then
 * sends each received audio chunk to the player, or to an open file when startToFile set one.
 * Socket and player callbacks are posted to the main thread and forwarded to the current
 * SynthesizerListener as numeric event codes or errors. The webSocket, file, playing and listener
 * fields are shared between these paths, and stop clears the listener.
 */
package app.tts;

import app.params.ConfigStore;

import app.util.Logger;
import app.util.MainThread;
import app.util.Md5Util;

import android.text.TextUtils;

import com.altemex.cloud.SynthesizerListener;
import com.altemex.cloud.tts.AltemexWebSocket;
import com.altemex.cloud.tts.player.AudioProcess;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TtsClient {

  public static final String TAG = "TTS";

  public AltemexWebSocket webSocket;
  /**
   * Passed to player.b when the socket reports its start. It stays null for the three-argument
   * start.
   */
  public String utteranceId = null;

  public final AudioProcess player = new AudioProcess();

  /**
   * Set when the socket starts and cleared by haltPlayer. It decides whether haltPlayer and
   * resumePlayback touch the player.
   */
  public boolean playing = false;

  private void haltPlayer() {
    if (playing) {
      this.player.m();
      playing = false;
    }
  }

  public TtsClient() {
    // Instance field initializers run before the constructor body, so playerListener is already
    // set here.
    this.player.a(playerListener);
  }

  public SynthesizerListener listener = null;

  private void beginPlayback() {
    playing = true;
    // Posting moves the event 2101 callback onto the main thread's handler.
    MainThread.handler.post(() -> notifyStart());
    player.b(utteranceId);
  }

  private void resumePlayback() {
    if (playing) {
      player.l();
      MainThread.handler.post(() -> notifyEnd());
    }
  }

  /**
   * Unlike stop, close releases the socket and nulls it, so the next start creates a new one.
   */
  public void close() {
    if (this.webSocket != null) {
      this.webSocket.release();
      this.webSocket = null;
    }
    closeFile();
    this.player.n();
  }

  public void resume() {
    player.r();
  }

  public void stop() {
    if (this.webSocket != null) {
      if (!this.webSocket.isClosed()) {
        this.webSocket.stop();
      }
    }
    closeFile();
    this.player.s();
    // Posted callbacks that run after this find no listener and deliver nothing.
    listener = null;
  }

  /** Where synthesizeToUri's audio goes instead of the player, until the session ends. */
  public OutputStream file;

  private void writeAudio(byte[] buffer) {
    if (file == null) {
      this.player.b(buffer);
      return;
    }
    try {
      file.write(buffer);
    } catch (IOException e) {
      // A write failure is reported as -10201 through the socket callback, which also closes the
      // file. After that, file is null and later chunks go to the player.
      socketListener.onError(-10201, TtsHelper.getErrorMessage(-10201));
    }
  }

  private void closeFile() {
    try {
      if (file != null) file.close();
    } catch (IOException e) {
      Logger.error("tts file: " + e.getMessage());
    }
    // The field is nulled even if close threw, so writeAudio never writes to a stream that was
    // closed.
    file = null;
  }

  public boolean startToFile(
      ConfigStore configStore, String content, String filePath, SynthesizerListener l) {
    // Ends any earlier session before the new file is opened.
    stop();
    try {
      file = new FileOutputStream(filePath);
    } catch (IOException e) {
      Logger.error("tts file: " + e.getMessage());
      return false;
    }
    boolean started = start(configStore, content, l);
    // A start that fails right away, for example when no host is configured, must not leave the
    // stream open.
    if (!started) closeFile();
    return started;
  }

  public final AltemexWebSocket.TtsCallback socketListener =
      new AltemexWebSocket.TtsCallback() {
        @Override
        public void onStart() {
          beginPlayback();
        }

        @Override
        public void onEnd() {
          // The file is closed at session end before the end event is sent.
          closeFile();
          resumePlayback();
        }

        @Override
        public void onError(int error_code, String error_message) {
          haltPlayer();
          closeFile();
          MainThread.handler.post(() -> notifyError(error_code, error_message));
        }

        private void notifyError(int error_code, String error_message) {
          if (listener != null) {
            listener.onError(error_code, error_message);
          }
        }

        @Override
        public void onData(byte[] buffer, int size) {
          writeAudio(buffer);
        }
      };

  private void notifyStart() {
    if (listener != null) {
      listener.onEvent(2101);
    }
  }

  private void notifyEnd() {
    if (listener != null) {
      listener.onEvent(2102);
    }
  }

  public final AudioProcess.a_2 playerListener =
      new AudioProcess.a_2() {
        @Override
        public void a() {
          // Event 2103 is delayed by 5 ms, while the other player events are posted at once.
          MainThread.handler.postDelayed(() -> notifyBuffer(), 5L);
        }

        private void notifyBuffer() {
          if (listener != null) {
            listener.onEvent(2103);
          }
        }

        @Override
        public void b() {
          MainThread.handler.post(() -> notifyFinish());
        }

        private void notifyFinish() {
          if (listener != null) {
            listener.onEvent(2106);
          }
        }

        @Override
        public void c() {
          MainThread.handler.post(() -> notifyStop());
        }

        private void notifyStop() {
          if (listener != null) {
            listener.onEvent(2105);
          }
        }

        @Override
        public void d() {
          MainThread.handler.post(() -> notifyPause());
        }

        private void notifyPause() {
          if (listener != null) {
            listener.onEvent(2104);
          }
        }

        @Override
        public void onError(int i, String s) {
          MainThread.handler.post(() -> notifyError(i, s));
        }

        @Override
        public void a(String s) {
          MainThread.handler.post(() -> notifyResume());
        }

        private void notifyError(int i, String s) {
          if (listener != null) {
            listener.onError(i, s);
          }

          // A player error stops the whole session after the listener is told. That also clears
          // the listener, so it gets no later events.
          stop();
        }

        private void notifyResume() {
          if (listener != null) {
            listener.onEvent(2107);
          }
        }
      };

  public void endAudio() {
    this.player.k();
  }

  private String getHost(ConfigStore configStore) {
    String host = configStore.getString("tts_server_key");
    // Only one trailing slash is removed, for example "host/" becomes "host". An unset key with no
    // default gives "", which start rejects.
    if (host.endsWith("/")) {
      host = host.substring(0, host.length() - 1);
    }

    return host;
  }

  public boolean start(
      ConfigStore configStore,
      String content,
      String utteranceId,
      SynthesizerListener synthesizerListener) {
    String host = getHost(configStore);
    Logger.info("start," + host);
    if (TextUtils.isEmpty(host)) {
      Logger.error("please set host name.");
      return false;
    }

    String appkey = configStore.getString("tts_app_key");
    String secret = configStore.getString("tts_secret_key");

    if (TextUtils.isEmpty(appkey) || TextUtils.isEmpty(secret)) {
      Logger.error("please input appkey and secret.");
      return false;
    }

    StringBuilder hostBuilder = new StringBuilder();

    // The request is signed with a hash of appkey, timestamp and secret.
    long time = System.currentTimeMillis();
    // For example, appkey "k", time 1000 and secret "s" give md5("k1000s").
    String sign = Md5Util.md5(appkey + time + secret);

    // The query is joined with "?" unless the host already ends with one, giving
    // host?appkey=k&time=1000&sign=....
    if (!host.endsWith("?")) {
      hostBuilder.append("?");
    }
    host =
        host
            + hostBuilder
            .append("appkey=")
            .append(appkey)
            .append("&")
            .append("time=")
            .append(time)
            .append("&")
            .append("sign=")
            .append(sign);

    // A new OkHttp client is built for each start.
    OkHttpClient client = new OkHttpClient.Builder().build();
    Request request = new Request.Builder().url(host).build();

    if (this.webSocket == null) {
      this.webSocket = new AltemexWebSocket();
    } else {
      if (!this.webSocket.isClosed()) {
        // stop clears the listener, which is why the listener is assigned only after this block.
        stop();
      }
    }
    this.webSocket.setListener(socketListener);
    // The request parameters are handed to the socket object before newWebSocket opens the
    // connection with that object as its OkHttp listener.
    this.webSocket.connect(TtsHelper.buildRequest(configStore, content));
    client.newWebSocket(request, this.webSocket);

    this.utteranceId = utteranceId;

    this.listener = synthesizerListener;
    // True means only that the connection was started. Later failures arrive through
    // socketListener.onError.
    return true;
  }

  public boolean start(
      ConfigStore configStore, String content, SynthesizerListener synthesizerListener) {
    return start(configStore, content, null, synthesizerListener);
  }

  public boolean isPlaying() {
    // This asks the player directly and does not read the playing flag.
    return this.player.j();
  }
}
