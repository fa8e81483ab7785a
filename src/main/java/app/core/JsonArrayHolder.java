/*
 * Mutable box holding one JSONArray reference that callers can read or replace.
 */
package app.core;

import org.json.JSONArray;

/**
 * 存放JSONArray的容器
 */
public class JsonArrayHolder {
    public JSONArray array;
    public JsonArrayHolder(JSONArray array){
        this.array = array;
    }
}
