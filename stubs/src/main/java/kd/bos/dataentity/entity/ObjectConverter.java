// Stand-in for the platform's value converters.
package kd.bos.dataentity.entity;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ObjectConverter {

    public static class DateConverter {
        private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

        /** A Date as it is; text wholly in one of the usual date patterns parsed; else null. */
        public Date convert(Object value) {
            if (value == null || value instanceof Date) {
                return (Date) value;
            }
            String text = value.toString().trim();
            for (String pattern : PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date date = format.parse(text, pos);
                if (date != null && pos.getIndex() == text.length()) {
                    return date;
                }
            }
            return null;
        }
    }
}
