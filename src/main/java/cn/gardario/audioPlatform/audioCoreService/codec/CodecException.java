/*
 * Checked exception with an optional numeric code, which the code-taking constructors also prefix
 * into the message as errorCode:N.
 */
package cn.gardario.audioPlatform.audioCoreService.codec;

public class CodecException extends Exception {
	public static final long serialVersionUID = 1L;
	public int errorCode = 0;

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Leaves errorCode at 0, so a message-only exception reads the same as code 0.
	 */
	public CodecException(String msg) {
		super(msg);
	}

	public CodecException(int errCode) {
		super("errorCode:" + errCode);
		errorCode = errCode;
	}

	public CodecException(int errCode, String msg) {
		super("errorCode:" + errCode + ";" + msg);
		errorCode = errCode;
	}

}
