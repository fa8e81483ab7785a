/*
 * Binds a second native library with the same handle life cycle as AudioCodecOpus: init stores the
 * handle from OpusInit, compress and extract use it, and release finalizes it and zeroes the
 * field. Loading happens in the static initializer, which logs through Logger and exits the
 * process with status 1 if the library cannot load. Compression goes through StdOpusCompress, and
 * the input checks report the codes 55547 and 55548.
 */
package cn.gardario.utils;

import app.util.Logger;

public class AudioCodecOpusStd 
{
    static
    {
        Logger.d("##############jopusStd v1.0#################");
        try
        {
            System.loadLibrary("opusstd-lib");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    /**
     * Holds the native handle; it is zero until init and again after release.
     */
    public long handle = 0L;
    
    public final native int OpusInit(long phandle[], int sampleRate, int channelNum);
    public final native byte[] StdOpusCompress(long handle, byte[] data, int[] lengthFeedback);
    public final native int OpusFini(long handle);
    public final native byte[] OpusExtract(long handle, byte[] data, int[] lengthFeedback);
    
    public int release()
    {
        int status = OpusFini(this.handle);
        this.handle = 0L;
        return status;
    }
    
    public int init(int sampleRate, int channelNum)
    {
        // The native call writes the handle into phandle[0]; the returned int is the status.
        long[] phandle = new long[1];
        int status = OpusInit(phandle, sampleRate, channelNum);
        this.handle = phandle[0];
        return status;
    }
    
    /**
     * Null data gives null and sets status[0] to 55547. A native exception is printed and
     * rethrown as an unchecked exception.
     */
    public byte[] compress(byte[] data, int[] status)
    {
        byte[] result = null;
        if (null == data)
        {
            if (status != null)
            {
                status[0] = 55547;
            }
            return null;
        }

        try
        {
            result = StdOpusCompress(handle, data, status);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException("StdOpusCompress exceptions", e);
        }
        return result;
    }
    
    public byte[] extract(byte[] data, int[] status)
    {
        byte[] result = null;
        if (null == data)
        {
            if (status != null)
            {
                status[0] = 55547;
            }
            return null;
        }
        // An empty buffer returns null with 55548, so OpusExtract is only called with at least one
        // byte.
        if (data.length == 0)
        {
            if (status != null)
            {
                status[0] = 55548;
            }
            return null;
        }

        try
        {
            result = OpusExtract(handle, data, status);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException("OpusExtract exceptions", e);
        }

        return result;
    }
}
