package cn.gardario.utils;

/**
 * JNI wrapper of the Speex codec, like AudioCodecOpus: type 1 encodes, 2 decodes; sample is the rate in Hz.
 */
public class AudioCodecSpeex
{
    public long handle = 0L;

    static
    {
        try
        {
            System.loadLibrary("speex-lib");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public final native int SpeexInit(long phandle[], int type, int sample);

    public final native byte[] SpeexCompress(long handle, byte[] data, int[] lengthFeedback);

    public final native int SpeexFini(long handle);

    public final native byte[] SpeexExtract(long handle, byte[] data, int[] lengthFeedback);

    public int fini()
    {
        int status = SpeexFini(this.handle);
        this.handle = 0L;
        return status;
    }

    public int init(int type, int sample)
    {
        long[] phandle = new long[1];
        int status = SpeexInit(phandle, type, sample);
        this.handle = phandle[0];
        return status;
    }

    /**
     * Null data returns null and sets status[0] to -9989, as AudioCodecOpus does.
     */
    public byte[] compress(byte[] data, int[] status)
    {
        if (null == data)
        {
            if (status != null)
            {
                status[0] = -9989;
            }
            return null;
        }
        return SpeexCompress(handle, data, status);
    }

    /**
     * Null data sets status[0] to -9989 and empty data -9988, as AudioCodecOpus does.
     */
    public byte[] extract(byte[] data, int[] status)
    {
        if (null == data || data.length == 0)
        {
            if (status != null)
            {
                status[0] = null == data ? -9989 : -9988;
            }
            return null;
        }
        return SpeexExtract(handle, data, status);
    }
}
