// Stand-in for the host platform (kd.bos): an entity type (form, entry).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();
}
