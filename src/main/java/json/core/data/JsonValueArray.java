package json.core.data;

import org.json.JSONArray;

/**
 * A JSONArray read without checked exceptions, e.g. the corner points of a "pageloc" box:
 * getArray(0).getDouble(0) is the x of the first corner. Missing arrays read as empty, missing
 * numbers as NaN.
 */
public class JsonValueArray extends JSONArray {

    public JsonValueArray() {
        super();
    }

    /** Holds the same values as array (none when it is null). */
    public JsonValueArray(JSONArray array) {
        super();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                put(array.opt(i));
            }
        }
    }

    /** The array at index; empty when there is none. */
    public JsonValueArray getArray(int index) {
        return new JsonValueArray(optJSONArray(index));
    }

    @Override
    public double getDouble(int index) {
        return optDouble(index);
    }
}
