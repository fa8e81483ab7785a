/*
 * Wraps the standard native Opus object behind Codec. Unlike the sneakyThrow variants, the
 * constructor and both data methods declare their checked exceptions. ENCODE maps to native mode 1
 * and any other type to 2. A nonzero init result throws JniException with the sample rate in the
 * message.
 */
package cn.gardario.audioPlatform.audioCoreService.codec;

import cn.gardario.utils.AudioCodecOpusStd;

public class OpusStdWavCodec implements Codec {
	public AudioCodecOpusStd opusObj = null;

	public OpusStdWavCodec(int type, int sample) throws JniException {
		int[] errorCode = { 0 };
		opusObj = new AudioCodecOpusStd();
		if (type == Codec.ENCODE) {
			errorCode[0] = opusObj.init(1, sample);
		} else {
			errorCode[0] = opusObj.init(2, sample);
		}
		if (errorCode[0] != 0) {
			throw new JniException("jOpus init error, sample(" + sample
					+ ") error code is " + errorCode[0]);
		}
	}

	@Override
	public byte[] decodeAudioData(byte[] inputData) throws CodecException {
		if (opusObj == null) {
			throw new CodecException("decode audio error");
		}

		int[] errorCode = { 0 };
		byte[] rawBuf = opusObj.extract(inputData, errorCode);
		return rawBuf;
	}

	@Override
	public byte[] flush() {
		// Releases the native object and returns null, so this codec emits no trailing data; call
		// it last.
		opusObj.release();
		return null;
	}

	@Override
	public byte[] genAudio(byte[] inputData) throws CodecException {
		if (opusObj == null) {
			throw new CodecException("gen audio error");
		}

		int[] errorCode = { 0 };
		byte[] opusBuf = opusObj.compress(inputData, errorCode);
		return opusBuf;
	}

}
