/*
 * Binds NativeAudioCodec's four native methods to the opushuawei-lib library, which is loaded when
 * the class initialises.
 */
package cn.gardario.utils;

/**
 * JNI wrapper of the Opus (Huawei) codec (library opushuawei-lib).
 */
public class AudioCodecOpusHuawei extends NativeAudioCodec
{
    static
    {
        // If the library is missing, load ends the process through System.exit.
        load("opushuawei-lib");
    }

    protected final native int Init(long[] phandle, int type, int sample);

    protected final native byte[] Compress(long handle, byte[] data, int[] lengthFeedback);

    protected final native int Fini(long handle);

    protected final native byte[] Extract(long handle, byte[] data, int[] lengthFeedback);
}
