package framework.core.service.logging;

import com.elvishew.xlog.LogItem;
import com.elvishew.xlog.interceptor.Interceptor;

/**
 * Drops log items that carry no message; every other item passes unchanged.
 */
public class LogInterceptor implements Interceptor {
    @Override
    public LogItem intercept(LogItem log) {
        if (log == null || log.msg == null || log.msg.isEmpty()) {
            return null;
        }
        return log;
    }
}
