/*
 * Maps a subject's textbook reply, with "resourceversion" going into version and "data" into a
 * list of TextbookBean; toString labels it SubjectBooksBean.
 */
package app.update.bean;

import com.google.gson.annotations.SerializedName;

import edu.zenveza.shared.bean.TextbookBean;

import java.util.List;

/**
 * 学科动态获取书本的响应
 */

public class SubjectBooksResponse {
    @SerializedName("resourceversion")
    public String version;
    @SerializedName("data")
    public List<TextbookBean> data;


    @Override
    public String toString() {
        return "SubjectBooksBean{" +
                "data=" + data +
                ", version='" + version + '\'' +
                '}';
    }
}
