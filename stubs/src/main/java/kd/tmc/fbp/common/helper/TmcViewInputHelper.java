// Replacement of the shared treasury library's view input helper.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;

public class TmcViewInputHelper {

    /** Sets a model value without firing property-changed events. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
    }
}
