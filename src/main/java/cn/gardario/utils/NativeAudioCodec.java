package cn.gardario.utils;

/**
 * What AudioCodecLame, AudioCodecOpusHuawei and AudioCodecSpeex share, written like AudioCodecOpus: each loads its
 * native library and declares the four native methods; type 1 encodes, 2 decodes; sample is the rate in Hz.
 */
public abstract class NativeAudioCodec
{
    public long handle = 0L;

    /** Loads a codec library, or ends the process, as AudioCodecOpus does. */
    static void load(String library)
    {
        try
        {
            System.loadLibrary(library);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    protected abstract int Init(long[] phandle, int type, int sample);

    protected abstract byte[] Compress(long handle, byte[] data, int[] lengthFeedback);

    protected abstract int Fini(long handle);

    protected abstract byte[] Extract(long handle, byte[] data, int[] lengthFeedback);

    public int fini()
    {
        int status = Fini(this.handle);
        this.handle = 0L;
        return status;
    }

    public int init(int type, int sample)
    {
        long[] phandle = new long[1];
        int status = Init(phandle, type, sample);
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
        return Compress(handle, data, status);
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
        return Extract(handle, data, status);
    }
}
