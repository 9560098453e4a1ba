// Stand-in for the platform's bill conversion (push): builds target bills from source bills and runs the
// conversion plug-ins registered as convert.<source>.<target>; convert.<source>.<target>.entry names the
// target entry that gets one row.
package kd.bos.servicehelper.botp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.host.Metadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {

    /** Converts the source bills into new, unsaved target bills: same-named header fields are copied. */
    public static DynamicObject[] push(String sourceEntity, String targetEntity, Object[] sourceIds) {
        String rule = "convert." + sourceEntity + "." + targetEntity;
        String entry = Metadata.get(rule + ".entry");
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        DynamicObject[] out = new DynamicObject[sourceIds.length];
        for (int i = 0; i < sourceIds.length; i++) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(sourceIds[i], sourceEntity);
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            for (Map.Entry<String, Object> v : source.values().entrySet()) {
                if (!"id".equals(v.getKey()) && !(v.getValue() instanceof DynamicObjectCollection)) {
                    target.set(v.getKey(), v.getValue());
                }
            }
            target.set("sourcebillid", source.getPkValue());
            target.set("sourcebilltype", sourceEntity);
            if (entry != null) {
                target.getDynamicObjectCollection(entry).addNew();
            }
            targets.add(targetEntity, new ExtendedDataEntity(target));
            out[i] = target;
        }
        List<AbstractConvertPlugIn> plugIns = Metadata.create(rule);
        for (AbstractConvertPlugIn p : plugIns) {
            p.init(EntityMetadataCache.getDataEntityType(targetEntity));
            p.afterConvert(new AfterConvertEventArgs(targets));
        }
        return out;
    }
}
