/*
 * Extends JSONArray with toTypedList, which copies the elements in index order into a raw List.
 * Failures on the second read of each element are rethrown as a generic JSONException.
 */
package cc.dormerex.lib_webview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TypedJsonArray extends JSONArray {

    public TypedJsonArray(Object collection) throws JSONException {
        super(collection);
    }
    public TypedJsonArray() {
    }


    public List toTypedList() throws JSONException {
        List result = new ArrayList<>();
        for (int i = 0; i < length(); i++) {
            get(i);
            try {
                Object e = get(i);
                result.add(e);
            } catch (Exception e) {
                throw new JSONException("Not all items are instances of the given type");
            }
        }
        return result;
    }
}
