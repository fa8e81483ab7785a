/*
 * Maps page keys to H5 page paths in a static table filled once at class load; getPagePath falls
 * back to the index page for unknown or null keys.
 */
package app.h5;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面 key -> H5 路径映射
 */
public class PageRoutes {
    /**
     * Public and mutable, so entries put by other code change what getPagePath returns.
     */
    public static final Map<String, String> PAGE_ROUTES = new HashMap<>();
    static {
        PAGE_ROUTES.put("index", "pages/index/index");
        PAGE_ROUTES.put("textbook", "pages/textbook/index");
        PAGE_ROUTES.put("mine", "pages/mine/index");
        PAGE_ROUTES.put("schedule", "pages/schedule/index");
        PAGE_ROUTES.put("study", "pages/study/index");
        PAGE_ROUTES.put("wrongbook", "pages/wrongbook/index");
        PAGE_ROUTES.put("diagnosis", "pages/diagnosis/index");
        PAGE_ROUTES.put("evaluation", "pages/evaluation/index");
        PAGE_ROUTES.put("course", "pages/course/index");
        PAGE_ROUTES.put("record", "pages/record/index");
    }

    public static String getPagePath(String page) {
        String route = PAGE_ROUTES.get(page);
        return route != null ? route : PAGE_ROUTES.get("index");
    }
}
