/*
 * Describes a URL mapping backed by a database: besides its request mapper it carries a
 * DataSourceTarget, and its Builder also accepts a SchemaTarget. The default id delegates to
 * target(), so it needs a non-null target.
 */
package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.URLMapping;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;

public interface DatabaseURLMapping extends URLMapping {

    @Override
    Builder modify();

    DataSourceTarget target();

    interface Builder extends URLMapping.Builder {

        @Override
        DatabaseURLMapping build();

        @Override
        Builder mapper(RequestMapper mapper);

        Builder schema(SchemaTarget schema);

        Builder target(DataSourceTarget target);
    }

    default DataSourceIdentifier id() {
        return target().id();
    }
}
