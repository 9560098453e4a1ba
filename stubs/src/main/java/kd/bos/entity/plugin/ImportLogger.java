// Stand-in for the platform's import log: messages per sheet row and the rows that failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportLogger {
    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();
    private final Set<Integer> failedRows = new LinkedHashSet<>();
    private int lastRow;

    public ImportLogger log(Integer rowIndex, String message) {
        lastRow = rowIndex;
        messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    /** Marks the row of the last message as failed. */
    public ImportLogger fail() {
        failedRows.add(lastRow);
        return this;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }

    public Set<Integer> getFailedRows() {
        return failedRows;
    }
}
