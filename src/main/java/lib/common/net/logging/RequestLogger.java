package lib.common.net.logging;

/**
 * Receiver of the V3 clients' request/response/error log. The application registers itself
 * through NetworkSetup.register; the exchanges themselves are written by app.net.ApiRecorder
 * into a file under the receiver's files dir.
 */
public interface RequestLogger {
}
