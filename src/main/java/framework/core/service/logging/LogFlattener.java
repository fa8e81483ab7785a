package framework.core.service.logging;

import app.log.format.DateLogFormatter;

/**
 * Line format of the log file printer: "time|LEVEL|tag|message".
 */
public class LogFlattener extends DateLogFormatter {
}
