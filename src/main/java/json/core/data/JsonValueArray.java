package json.core.data;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSONArray whose nested arrays are read with getArray(index), e.g. the corner points of a
 * "pageloc" box: getArray(0).getDouble(0) is the x of the first corner.
 */
public class JsonValueArray extends JSONArray {

    public JsonValueArray() {
        super();
    }

    /** Copies the values of array. */
    public JsonValueArray(JSONArray array) throws JSONException {
        super(array == null ? "[]" : array.toString());
    }

    /** The array at index, or null when there is none. */
    public JSONArray getArray(int index) {
        return optJSONArray(index);
    }
}
