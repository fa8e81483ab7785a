/*
 * Checked exception for native codec failures. The message-only constructor leaves errorCode at 0,
 * and neither constructor puts the code into the message.
 */
package cn.gardario.audioPlatform.audioCoreService.codec;

public class JniException extends Exception {
	public static final long serialVersionUID = 1L;
	public int errorCode = 0;

	public JniException(int errCode, String msg) {
		super(msg);
		errorCode = errCode;
	}

	public JniException(String msg) {
		super(msg);
	}

}
