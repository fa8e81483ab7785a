package feature.app.shared.model;

import androidx.annotation.Keep;

import java.util.List;

/**
 * The asset app_white_list.json ({"whiteList": [package names]}): the installed apps the
 * "other" tab may list and open.
 */
@Keep
public class AppWhiteList {
    public List<String> whiteList;
}
