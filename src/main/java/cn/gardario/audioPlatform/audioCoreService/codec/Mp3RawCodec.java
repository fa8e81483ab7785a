/*
 * Wraps a LAME object behind Codec, creating and initialising it in the constructor and ending it
 * in flush.
 */
package cn.gardario.audioPlatform.audioCoreService.codec;

import cn.gardario.utils.AudioCodecLame;

public class Mp3RawCodec implements Codec {
	public AudioCodecLame lame = null;

	/**
	 * type and sample are passed to the native init as given.
	 */
	public Mp3RawCodec(int type, int sample) {
		lame = new AudioCodecLame();
		lame.init(type, sample);
	}

	@Override
	public synchronized byte[] decodeAudioData(byte[] inputData) {
		if (inputData == null)
			return null;

		int[] errorCode = { 0 };
		byte[] rawBuf = lame.extract(inputData, errorCode);
		return rawBuf;
	}

	@Override
	public byte[] flush() {
		int[] errorCode = { 0 };
		byte[] lastMp3Buf = lame.flush(errorCode);
		lame.fini();
		return lastMp3Buf;
	}

	@Override
	public byte[] genAudio(byte[] inputData) {
		if (inputData == null)
			return null;

		int[] errorCode = { 0 };
		byte[] mp3Buf = lame.compress(inputData, errorCode);
		return mp3Buf;
	}

}
