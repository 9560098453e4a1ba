// Stand-in for the platform's main entity type: a dynamic type with its database route.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return "tmc";
    }
}
