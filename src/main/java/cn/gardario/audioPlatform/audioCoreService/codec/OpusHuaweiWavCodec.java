/*
 * Wraps a native Opus object behind Codec, choosing native mode 1 for ENCODE and 2 for any other
 * type at construction. Checked exceptions go through sneakyThrow, so no method declares them.
 * Even so, a failed init still reaches callers as JniException, and a null object as
 * CodecException. flush calls fini and returns null.
 */
package cn.gardario.audioPlatform.audioCoreService.codec;

import cn.gardario.utils.AudioCodecOpusHuawei;

public class OpusHuaweiWavCodec implements Codec {
	public AudioCodecOpusHuawei opusObj = null;

	public OpusHuaweiWavCodec(int type, int sample) {
		int[] errorCode = { 0 };
		opusObj = new AudioCodecOpusHuawei();
		if (type == Codec.ENCODE) {
			errorCode[0] = opusObj.init(1, sample);
		} else {
			errorCode[0] = opusObj.init(2, sample);
		}
		if (errorCode[0] != 0) {
			try {
				// The message includes the sample rate, so an unsupported rate can be told apart
				// from other init failures.
				throw new JniException("jOpus init error, sample(" + sample
						+ ") error code is " + errorCode[0]);
			} catch (JniException e) {
				throw sneakyThrow(e);
			}
		}
	}

	@Override
	public byte[] decodeAudioData(byte[] inputData) {
		try {
			// The constructor always assigns opusObj, so this check only fires if the field is
			// cleared later.
			if (opusObj == null) {
				throw new CodecException("decode audio error");
			}

			int[] errorCode = { 0 };
			byte[] rawBuf = opusObj.extract(inputData, errorCode);
			return rawBuf;
		} catch (CodecException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public byte[] flush() {
		opusObj.fini();
		return null;
	}

	@Override
	public byte[] genAudio(byte[] inputData) {
		try {
			if (opusObj == null) {
				throw new CodecException("gen audio error");
			}

			int[] errorCode = { 0 };
			byte[] opusBuf = opusObj.compress(inputData, errorCode);
			return opusBuf;
		} catch (CodecException e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The erased cast throws the caught exception unchanged. The RuntimeException return type
		// only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
