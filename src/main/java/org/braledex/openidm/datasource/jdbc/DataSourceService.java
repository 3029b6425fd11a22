package org.braledex.openidm.datasource.jdbc;

import javax.sql.DataSource;

/**
 * A configured JDBC data source. Each instance comes from a factory configuration
 * {@code conf/datasource.jdbc-<name>.json} and carries its name in the service property
 * {@code config.factory-pid}, by which consumers such as the repository or the workflow engine choose it.
 */
public interface DataSourceService {

    /** The service property holding the data source's name. */
    String DATA_SOURCE_NAME_PROPERTY = "config.factory-pid";

    /**
     * Returns the data source, a connection pool on the configured database.
     *
     * @return the data source
     */
    DataSource getDataSource();
}
