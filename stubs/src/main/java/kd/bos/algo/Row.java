// Stand-in for the platform's data-set row: named values.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    Map<String, Object> values() {
        return values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        return values.get(field) == null ? null : DynamicObject.toLong(values.get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return values.get(field) == null ? null : DynamicObject.toBigDecimal(values.get(field));
    }
}
