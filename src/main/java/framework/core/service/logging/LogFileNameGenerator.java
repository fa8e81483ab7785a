package framework.core.service.logging;

import app.log.format.LocalTimeFormatter;

/**
 * File names of the log file printer: local time "yyyy-MM-dd-HHmmss", so the date-based cleanup
 * can read the leading date.
 */
public class LogFileNameGenerator extends LocalTimeFormatter {
}
