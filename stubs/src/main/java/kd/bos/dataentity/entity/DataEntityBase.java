// Stand-in for the platform's base of data entities.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {
    public abstract IDataEntityType getDataEntityType();

    public abstract Object getPkValue();
}
