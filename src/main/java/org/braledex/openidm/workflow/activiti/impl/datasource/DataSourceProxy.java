/*
 * A DataSource that also reports the name and readiness of its backing source.
 */
package org.braledex.openidm.workflow.activiti.impl.datasource;

import javax.sql.DataSource;

public interface DataSourceProxy extends DataSource {

    String getDataSourceName();

    boolean isDataSourceReady();
}
