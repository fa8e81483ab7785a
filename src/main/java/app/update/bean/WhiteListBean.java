/*
 * Maps the "app_white_list" JSON array to a list of strings.
 */
package app.update.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WhiteListBean {

    @SerializedName("app_white_list")
    public List<String> whiteList;
}
