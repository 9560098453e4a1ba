// Stand-in for the platform's dynamic entity type: an entity number and its table; schema-free.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String alias;

    public DynamicObjectType(String name) {
        this(name, Metadata.tableOf(name));
    }

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /** Fields declared as entity.NAME.fields in metadata, then the fields its stored rows hold. */
    @Override
    public List<IDataEntityProperty> getProperties() {
        Set<String> names = new LinkedHashSet<>(Metadata.list("entity." + name + ".fields"));
        names.addAll(Store.fieldsOf(name));
        List<IDataEntityProperty> props = new ArrayList<>();
        for (String n : names) {
            props.add(() -> n);
        }
        return props;
    }

    @Override
    public String toString() {
        return name;
    }
}
