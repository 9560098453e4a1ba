// Stand-in for the platform's entity type metadata.
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {
    String getName();

    String getAlias();

    List<IDataEntityProperty> getProperties();
}
