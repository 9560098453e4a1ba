package kd.tmc.bei.formplugin.elec;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data of the e-receipt tests: saved objects and stored files. */
final class ElecData {

    private ElecData() {
    }

    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static String file(String path, String content) {
        return FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(path, path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
    }
}
