// Stand-in for the platform's batch import host: runs the import plug-in registered as import.<entity> over the sheet rows in batches.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Metadata;

public final class BatchImportHost {
    private BatchImportHost() {
    }

    /** Imports the rows (sheet rows 1..n) into the entity; returns the import log. */
    public static ImportLogger importData(String entity, String appId, List<JSONObject> rows) {
        List<BatchImportPlugin> plugIns = Metadata.create("import." + entity);
        BatchImportPlugin plugIn = plugIns.isEmpty() ? new BatchImportPlugin() : plugIns.get(0);
        plugIn.init(entity, new ImportContext(appId));
        ImportLogger logger = new ImportLogger();
        int size = plugIn.getBatchImportSize();
        for (int from = 0; from < rows.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>();
            for (int i = from; i < Math.min(rows.size(), from + size); i++) {
                batch.add(new ImportBillData(rows.get(i), i + 1, i + 1));
            }
            plugIn.beforeSave(batch, logger);
            if (!batch.isEmpty()) {
                plugIn.save(batch, logger);
            }
        }
        return logger;
    }
}
