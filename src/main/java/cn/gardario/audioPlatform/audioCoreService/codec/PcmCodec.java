/*
 * Pass-through Codec for raw PCM: both data methods return the very array they receive, and flush
 * has nothing buffered, so it yields null.
 */
package cn.gardario.audioPlatform.audioCoreService.codec;

public class PcmCodec implements Codec {

	@Override
	public byte[] decodeAudioData(byte[] inputData) {
		return inputData;
	}

	@Override
	public byte[] flush() {
		return null;
	}

	@Override
	public byte[] genAudio(byte[] inputData) {
		return inputData;
	}

}
