package com.altemex.cloud;

/**
 * Hears a synthesis session: onEvent gets 2101 started, 2102 synthesis ended, 2103 audio buffered, 2104 paused,
 * 2105 stopped, 2106 played to the end, 2107 resumed (see TtsClient); onError the server's or the player's code.
 */
public interface SynthesizerListener {
    void onEvent(int event);

    void onError(int code, String message);
}
