/*
 * Picks a native codec from an input/output media type pair and forwards encode, decode and flush
 * calls to it, reporting status through a one-element errorCode array. The constructor creates at
 * most one of the two wrapped objects: an Opus object for audio/x-wav to opus, or a LAME object
 * for audio/mpeg to raw. Any other pair leaves both null and only writes a negative code. In that
 * case decodeAudioData returns its input untouched, genAudio throws, and flush returns null. A
 * nonzero native init result is rethrown as a JniException.
 */
package cn.gardario.audioPlatform.audioCoreService.codec;

import cn.gardario.utils.AudioCodecLame;
import cn.gardario.utils.AudioCodecOpus;

public class AudioCodec {
	/**
	 * Written to errorCode[0] when the input type is neither audio/x-wav nor audio/mpeg; -8001
	 * marks a known input type paired with an unsupported output.
	 */
	public static final int JAVA_NOT_SUPPORT_FORMAT = -8000;
	public static final int JAVA_NOT_SUPPORT_CODEC = -8001;
	public static final int ENCODE = 0;
	public static final int DECODE = 1;

	public AudioCodecOpus opusObj = null;
	public AudioCodecLame lameObj = null;

	/**
	 * The caller's type is mapped to native mode 1 for ENCODE and 2 for anything else, so DECODE
	 * (1) becomes 2. Only the Opus path uses sample; the LAME path passes 1 in its place.
	 */
	public AudioCodec(String inputFormat, String outputFormat, int type, int[] errorCode, int sample) {
		if (inputFormat.equalsIgnoreCase("audio/x-wav")) {
			if (outputFormat.equalsIgnoreCase("opus")) {
				opusObj = new AudioCodecOpus();
				lameObj = null;
				if (type == ENCODE) {
					errorCode[0] = opusObj.init(1, sample);
				} else {
					errorCode[0] = opusObj.init(2, sample);
				}
				if (errorCode[0] != 0) {
					try {
						throw new JniException("jOpus init error, error code is " + errorCode[0]);
					} catch (JniException e) {
						throw sneakyThrow(e);
					}
				}
			} else {
				errorCode[0] = JAVA_NOT_SUPPORT_CODEC;
			}
		} else if (inputFormat.equalsIgnoreCase("audio/mpeg")) {
			if (outputFormat.equalsIgnoreCase("raw")) {
				lameObj = new AudioCodecLame();
				opusObj = null;
				if (type == ENCODE) {
					errorCode[0] = lameObj.init(1, 1);
				} else {
					errorCode[0] = lameObj.init(2, 1);
				}
				if (errorCode[0] != 0) {
					try {
						throw new JniException("jLame init error, error code is " + errorCode[0]);
					} catch (JniException e) {
						throw sneakyThrow(e);
					}
				}
			} else {
				errorCode[0] = JAVA_NOT_SUPPORT_CODEC;
			}
		} else {
			errorCode[0] = JAVA_NOT_SUPPORT_FORMAT;
		}
	}
    
    /**
     * Same selection as the constructor above, except that the Opus path passes 1 where that
     * constructor passes sample.
     */
    public AudioCodec(String inputFormat, String outputFormat, int type, int[] errorCode){
		if (inputFormat.equalsIgnoreCase("audio/x-wav")) {
			if (outputFormat.equalsIgnoreCase("opus")) {
				opusObj = new AudioCodecOpus();
				lameObj = null;
				if (type == ENCODE) {
					errorCode[0] = opusObj.init(1, 1);
				} else {
					errorCode[0] = opusObj.init(2, 1);
				}
				if (errorCode[0] != 0) {
					try {
						throw new JniException("jOpus init error, error code is " + errorCode[0]);
					} catch (JniException e) {
						throw sneakyThrow(e);
					}
				}
			} else {
				errorCode[0] = JAVA_NOT_SUPPORT_CODEC;
			}
		} else if (inputFormat.equalsIgnoreCase("audio/mpeg")) {
			if (outputFormat.equalsIgnoreCase("raw")) {
				lameObj = new AudioCodecLame();
				opusObj = null;
				if (type == ENCODE) {
					errorCode[0] = lameObj.init(1, 1);
				} else {
					errorCode[0] = lameObj.init(2, 1);
				}
				if (errorCode[0] != 0) {
					try {
						throw new JniException("jLame init error, error code is " + errorCode[0]);
					} catch (JniException e) {
						throw sneakyThrow(e);
					}
				}
			} else {
				errorCode[0] = JAVA_NOT_SUPPORT_CODEC;
			}
		} else {
			errorCode[0] = JAVA_NOT_SUPPORT_FORMAT;
		}
	}
    

	public byte[] decodeAudioData(byte[] inputData, int[] errorCode) {
		if (opusObj != null) {
			return opusObj.extract(inputData, errorCode);
		} else if (lameObj != null) {
			return lameObj.extract(inputData, errorCode);
		}
		return inputData;
	}

	/**
	 * LAME's last buffered output is read before fini is called on it. Opus is released and yields
	 * null, as does an object with neither codec.
	 */
	public byte[] flush(int[] errorCode) {
		if (lameObj != null) {
			byte[] lastMp3Buf = lameObj.flush(errorCode);
			lameObj.fini();
			return lastMp3Buf;
		} else if (opusObj != null) {
			opusObj.release();
		}
		return null;
	}

	public byte[] genAudio(byte[] inputData, int[] errorCode) {
		if (opusObj != null) {
			return opusObj.compress(inputData, errorCode);
		} else if (lameObj != null) {
			return lameObj.compress(inputData, errorCode);
		}
		try {
			throw new JniException("getAudio error,  AudioCodec only support opus lame");
		} catch (JniException e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original exception is thrown unchanged and never
		// returns. The RuntimeException return type only lets callers write throw sneakyThrow(e),
		// so the compiler sees that branch end.
		throw (T) thrown;
	}

}
