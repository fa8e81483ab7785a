package cn.gardario.utils;

/**
 * JNI wrapper of the LAME (MP3) codec (library lame-lib).
 */
public class AudioCodecLame extends NativeAudioCodec
{
    static
    {
        load("lame-lib");
    }

    protected final native int Init(long[] phandle, int type, int sample);

    protected final native byte[] Compress(long handle, byte[] data, int[] lengthFeedback);

    protected final native int Fini(long handle);

    protected final native byte[] Extract(long handle, byte[] data, int[] lengthFeedback);

    protected final native byte[] Flush(long handle, int[] lengthFeedback);

    /**
     * The encoder's last frames (nothing when decoding); fini comes after.
     */
    public byte[] flush(int[] status)
    {
        return Flush(handle, status);
    }
}
