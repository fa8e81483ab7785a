package app.tts;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One synthesis request as AltemexWebSocket sends it; the audio comes back as 16-bit mono PCM at 16 kHz.
 */
@Getter
@AllArgsConstructor
public class TtsParams {
    private final String vcn;
    private final int speed;
    private final int volume;
    private final int pitch;
    private final int bright;
    private final String userId;
    private final String text;

    public String getFormat() {
        return "pcm";
    }

    public int getSample() {
        return 16000;
    }
}
