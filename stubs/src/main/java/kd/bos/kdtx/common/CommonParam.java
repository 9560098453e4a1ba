// Stand-in for the platform's distributed-transaction parameter: named values handed to every TCC phase.
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonParam {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /** The value as text: null stays null, anything else gives its text. */
    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /** A Boolean as it is; "1" or "true" as true; anything else false. */
    public boolean getBoolean(String key) {
        return DynamicObject.toBoolean(values.get(key));
    }
}
