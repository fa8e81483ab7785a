/*
 * Listens on a WebSocket for a text-to-speech session and relays its events to one TtsCallback.
 * connect() only stores the parameters and marks the state CONNECTING; once the socket opens,
 * onOpen keeps it, sends the parameters as JSON, marks CONNECTED and calls onStart. Binary frames
 * are passed on as audio data, while text frames carry JSON status: a nonzero code or unparseable
 * text closes the socket and reports an error, and an end flag closes it and reports onEnd. The
 * state is shared between callers and the socket callbacks, so it is volatile and written only
 * through the synchronized setState.
 */
package com.altemex.cloud.tts;

import app.tts.TtsHelper;
import app.tts.TtsParams;
import app.util.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * 创建连接
 */
public class AltemexWebSocket extends WebSocketListener {

    // websocket连接的相关状态
    public enum CONNECT {
        IDLE, //空闲
        CONNECTING, //正在连接
        CONNECTED, //连接成功
        CLOSED //连接关闭
    }

    /**
     * Read by isClosed and isConnected; closeSocket moves it to IDLE at once, and onClosed or
     * onFailure later move it to CLOSED.
     */
    public volatile CONNECT state = CONNECT.IDLE;
    public WebSocket socket;
    public TtsParams params;

    // 合成回调
    public  interface TtsCallback {
        public void onError(int code, String error);
        public void onStart();
        public void onData(byte[] data, int size);
        public void onEnd();
    }

    public volatile TtsCallback listener;

    public void setListener(TtsCallback l) {
        listener = l;
    }

    /**
     * IDLE also counts as closed, so a socket just shut by closeSocket reads as closed before
     * onClosed arrives.
     */
    public synchronized boolean isClosed() {
        return state == CONNECT.CLOSED || state == CONNECT.IDLE;
    }

    public synchronized boolean isConnected() {
        return state == CONNECT.CONNECTED;
    }

    public synchronized void release(){
        stop();
        listener = null;
    }

    /**
     * Dropping the listener here means any frames or failures that arrive after stop reach no
     * callback.
     */
    public void stop() {
        closeSocket();
        listener = null;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        log("onClosed: " + code + "/" + reason);
        setState(CONNECT.CLOSED);

    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        log("onClosing: " + code + "/" + reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // The state is set before the error is reported, so a callback that checks isClosed
        // already sees the connection as closed.
        setState(CONNECT.CLOSED);
        log("onFailure: "+t.getMessage());
        if (listener != null) {
            listener.onError(-10202, t.getMessage());
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        log("onMessage message: " + text);
        JSONObject json = null;
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Text that is not valid JSON leaves json null; the socket is closed and error 20300 is
        // reported.
        if (json == null) {
            closeSocket();
            if (listener !=null) listener.onError(20300,TtsHelper.getErrorMessage(20300));
        } else {
            // optInt gives 0 when "code" is missing, so a status without a code is treated as
            // success.
            int code = json.optInt("code");
            if (code == 0) {
                // optBoolean gives false when "end" is missing, so the socket stays open for more
                // audio.
                boolean end = json.optBoolean("end");
                if (end){
                    closeSocket();
                    if (listener != null) listener.onEnd();
                }
            } else {
                String error = json.optString("msg");
                closeSocket();
                if (listener !=null) listener.onError(code,error);
            }
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        log("onMessage byteString: " + bytes.size());
        if (listener != null) {
            listener.onData(bytes.toByteArray(), bytes.size());
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        log("onOpen: webSocket connect success");
        // The socket must be stored before sendParams, which sends on it, and before any later
        // closeSocket.
        this.socket = webSocket;
        sendParams();
        if (listener != null) {
            listener.onStart();
        }
    }


    /**
     * 创建连接
     */
    public void connect(TtsParams param) {
        log("start connect server.");
        setState(CONNECT.CONNECTING);
        this.params = param;
    }

    private void sendParams() {
        // Without parameters nothing is sent, but the connection is still marked CONNECTED.
        if (this.params == null) {
            setState(CONNECT.CONNECTED);
            return;
        }
        JSONObject json = TtsHelper.toJson(this.params);
        String req = json.toString();
        Logger.logWithTag("TTS","AsrParam: " + req);
        if (this.socket != null) {
            this.socket.send(req);
        }
        setState(CONNECT.CONNECTED);
    }

    private void closeSocket() {
        if (socket != null) {
            // Code 1000 is the normal WebSocket closure.
            socket.close(1000, "");//关闭websocket
        }
        setState(CONNECT.IDLE);

    }

    private void log(String msg) {
        Logger.logWithTag("TTS",msg);
    }

    private synchronized void setState(CONNECT c) {
        if (state != c) {
            state = c;
        }
    }

    public WebSocket getSocket() {
        return socket;
    }

}
