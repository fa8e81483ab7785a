/*
 * Holds one JSONArray in a public field that the constructor sets.
 */
package app.permission;

import org.json.JSONArray;

public class JsonArrayHolder {
    public JSONArray array;
    public JsonArrayHolder(JSONArray a){
        array = a;
    }
}
