package com.altemex.cloud;

import app.params.ConfigStore;
import app.tts.TtsClient;
import app.util.Logger;

/** Represents a TTS synthesizer, provide operation such as cancel. */
public class SpeechSynthesizer {

    /**
     * Session parameters.
     */
    public final ConfigStore sessionParam;

    public final TtsClient engine;

    /**
     * Create instance of {@link SpeechSynthesizer}.
     */
    public SpeechSynthesizer() {
        this.engine = new TtsClient();
        this.sessionParam = new ConfigStore();
    }

    /**
     * The part of {@link #setParameter(String, String)}.
     */
    public String getParameter(String key) {
        return sessionParam.getString(key);
    }

    /**
     * This method is used to get information about the current state of the tts engine.
     *
     * @return true if speaking, otherwise false
     */
    public boolean isSpeaking() {
        return engine.isPlaying();
    }

    /**
     * Pause talking
     */
    public void pauseSpeaking() {
        engine.endAudio();
    }

    /**
     * Frees the resources held by the SpeechSynthesizer instance.
     */
    public void release() {
        // Closes the engine created in the constructor, which every other method of this instance
        // uses.
        engine.close();
    }

    /**
     * Resume talking
     */
    public void resumeSpeaking() {
        engine.resume();
    }

    /**
     * Set session parameters.
     *
     * @param key   the name of the session parameter to be updated
     * @param value the updated value of the parameter
     * @return {@code true} if the setting was successful,
     * otherwise {@code false}.
     */
    public boolean setParameter(String key, String value) {
        // The result is whatever ConfigStore.putString reports; this method adds no checks of its
        // own.
        return sessionParam.putString(key, value);
    }


    /**
     * Start talking text
     *
     * @param text     The text that need to speak
     * @param listener The listener receive talking events
     */
    public void startSpeaking(String text, SynthesizerListener listener) {
        Logger.log("startSpeaking:" + text);
        // Any session in progress is stopped first, so a new text replaces the current one rather
        // than overlapping it.
        stopSpeaking();
        // The same sessionParam store is used by every call, so values set through setParameter
        // apply to later sessions of this instance.
        engine.start(sessionParam, text, listener);
    }

    /**
     * Stop speaking
     */
    public void stopSpeaking() {
        engine.stop();
    }

    /**
     * This method is used to save the synthesized binaries as audio.
     *
     * @param text     The synthesised text
     * @param filePath The filename to save the binaries
     */
    public void synthesizeToUri(String text, String filePath, SynthesizerListener listener) {
        Logger.log("synthesizeToUri:" + text + ",path:" + filePath);
        // Unlike startSpeaking, this does not stop a running session before starting the file
        // synthesis.
        engine.startToFile(sessionParam, text, filePath, listener);
    }

}
