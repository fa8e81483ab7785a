/*
 * Common contract for byte-array audio transformers: callers pass chunks to decodeAudioData or
 * genAudio, then call flush once to collect any remaining output and end the native session.
 */
package cn.gardario.audioPlatform.audioCoreService.codec;

public interface Codec {
	public static final int ENCODE = 0;
	public static final int DECODE = 1;
	public static final int JAVA_NOT_SUPPORT_FORMAT = -8000;
	public static final int JAVA_NOT_SUPPORT_CODEC = -8001;

	public byte[] decodeAudioData(byte[] inputData) throws CodecException;

	public byte[] flush();

	public byte[] genAudio(byte[] inputData) throws CodecException;
}
