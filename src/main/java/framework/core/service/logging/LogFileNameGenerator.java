package framework.core.service.logging;

import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;

/**
 * File names of the log file printer: one file per day, named "yyyy-MM-dd" in local time, so the
 * date-based cleanup can read the date from the name.
 */
public class LogFileNameGenerator extends DateFileNameGenerator {
}
