// Replacement of the shared treasury library's string helpers.
package kd.tmc.fbp.common.util;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

public class StringUtils {

    public static Object[] getPks(DynamicObject[] objects) {
        return Arrays.stream(objects).map(DynamicObject::getPkValue).toArray();
    }
}
