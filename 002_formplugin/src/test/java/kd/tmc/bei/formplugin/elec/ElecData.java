package kd.tmc.bei.formplugin.elec;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.FormView;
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
        return save(obj);
    }

    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** The sync dialog closing with one account schedule and a day. */
    static void returnSync(FormView dialog, DynamicObject acct, Date day) {
        Map<String, Object> back = new HashMap<>();
        back.put("close", "close");
        back.put("accId", Collections.singletonList(save("am_acctbank_schedule", "accountbank", acct).getPkValue()));
        back.put("startdate", day);
        back.put("enddate", day);
        dialog.returnDataToParent(back);
        dialog.close();
    }

    static String file(String path, String content) {
        return FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(path, path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
    }
}
