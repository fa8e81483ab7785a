/*
 * Wraps native compress and extract routines around a native handle kept in the public handle
 * field. The static initializer loads the native library when the class is first used and ends the
 * process with status 1 if that fails. init must run first: it gets the handle from native code
 * and stores it, compress and extract pass it along with each buffer, and release finalizes it and
 * resets the field to zero. Status values come back through a caller-supplied one-element int
 * array.
 */
package cn.gardario.utils;

public class AudioCodecOpus
{
    /**
     * Zero before init and after release; any other value is whatever the native init wrote.
     */
    public long handle = 0L;
    
    static
    {
        System.out.println("##############jopus v1.0#################");
        try
        {
            System.loadLibrary("opus-lib");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }
    
    
    public final native int OpusInit(long phandle[], int sampleRate, int channelNum);
    
    public final native byte[] OpusCompress(long handle, byte[] data, int[] lengthFeedback);
    
    public final native int OpusFini(long handle);
    
    public final native byte[] OpusExtract(long handle, byte[] data, int[] lengthFeedback);

    public int release()
    {
        int status = OpusFini(this.handle);
        this.handle = 0l;
        return status;
    }
    
    public int init(int sampleRate, int channelNum)
    {
        // A one-element array lets the native call hand back the handle while its int result
        // carries the status.
        long[] phandle = new long[1];
        int status = OpusInit(phandle, sampleRate, channelNum);
        this.handle = phandle[0];
        return status;
    }
    
    /**
     * Null data returns null and sets status[0] to -9989 when status is given. An exception from
     * the native call is printed and rethrown as an unchecked exception.
     */
    public byte[] compress(byte[] data, int[] status)
    {
        byte[] result = null;
        if (null == data)
        {
            if (status != null)
            {
                status[0] = -9989;
            }
            return null;
        }

        try
        {
            result = OpusCompress(handle, data, status);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("OpusCompress exceptions");
            throw new RuntimeException("OpusCompress exceptions", e);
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
                status[0] = -9989;
            }
            return null;
        }
        // Unlike compress, extract refuses an empty buffer here, with its own code, before any
        // native call is made.
        if (data.length == 0)
        {
            if (status != null)
            {
                status[0] = -9988;
            }
            return null;
        }

        System.out.println("java decode handle" + this.handle);
        try
        {
            result = OpusExtract(handle, data, status);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("OpusExtract exceptions");
            throw new RuntimeException("OpusExtract exceptions", e);
        }

        return result;
    }
}
