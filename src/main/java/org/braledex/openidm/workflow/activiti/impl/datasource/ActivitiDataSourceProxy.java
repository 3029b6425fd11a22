/*
 * Publishes the workflow engine's configured JDBC data source as a DataSourceProxy OSGi service,
 * and only while that source is present. Every DataSourceService is collected through dynamic
 * binding, keyed by its factory PID. activate reads the enabled flag and the useDataSource name
 * from WorkflowConfig and picks the matching entry. Later bind or unbind calls publish or withdraw
 * the proxy as that named source comes and goes. Each DataSource method forwards to the chosen
 * service's DataSource.
 */
package org.braledex.openidm.workflow.activiti.impl.datasource;

import static org.osgi.framework.Constants.SERVICE_DESCRIPTION;
import static org.osgi.framework.Constants.SERVICE_VENDOR;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.datasource.jdbc.DataSourceService;
import org.braledex.openidm.workflow.activiti.impl.WorkflowConfig;
import org.braledex.util.annotations.VisibleForTesting;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With an empty service list, Declarative Services does not publish this component itself, so
 * consumers see a DataSourceProxy only after registerProxyService runs.
 */
@Component(name = ActivitiDataSourceProxy.PID, service = {})
@ServiceDescription("Activiti DataSource Proxy Service")
@ServiceVendor("BraleDex AS.")
public class ActivitiDataSourceProxy implements DataSourceProxy {

    static final Logger logger = LoggerFactory.getLogger(ActivitiDataSourceProxy.class);
    static final String PID = "org.braledex.openidm.workflow.flowable.dataSource";

    // The service that calls are forwarded to. Null means not ready, and forwarding methods then
    // throw NullPointerException, so callers check isDataSourceReady first.
    private DataSourceService dataSourceService;
    // Non-null while the proxy is published. unregisterProxyService checks it, so it does nothing
    // when no registration exists.
    private ServiceRegistration<DataSourceProxy> serviceRegistration = null;
    // Stays null before activate and whenever workflow is disabled. Binds in that state only fill
    // the map and never publish the proxy.
    private String useDataSource;

    @Reference
    EnhancedConfig enhancedConfig;

    // config for datasource name
    @Reference
    WorkflowConfig workflowConfig;

    private final Map<String, DataSourceService> dataSourceServices = new ConcurrentHashMap<>();

    @Reference(
            cardinality = ReferenceCardinality.AT_LEAST_ONE,
            policy = ReferencePolicy.DYNAMIC)
    protected void bindDataSourceService(DataSourceService service, Map<String, Object> properties) {
        // Each bound service must carry a config.factory-pid property. Its string value is the
        // name that is compared with useDataSource.
        String dataSourceName = properties.get("config.factory-pid").toString();
        dataSourceServices.put(dataSourceName, service);
        // The readiness check stops a second bind under the same name from publishing twice. The
        // first matching source stays in use.
        if (!isDataSourceReady() && dataSourceName.equals(useDataSource)) {
            dataSourceService = service;
            registerProxyService();
        }
    }

    protected void unbindDataSourceService(DataSourceService service, Map<String, Object> properties) {
        // Matches by service equality, not by the properties passed in, and removes only the first
        // entry that holds this service.
        for (Map.Entry<String, DataSourceService> entry : dataSourceServices.entrySet()) {
            if (service.equals(entry.getValue())) {
                // Withdraws the proxy when its backing source goes away, until the source is bound
                // again.
                if (entry.getKey().equals(useDataSource)) {
                    unregisterProxyService();
                    dataSourceService = null;
                }
                dataSourceServices.remove(entry.getKey());
                break;
            }
        }
    }

    // A missing enabled flag counts as enabled. When workflow is disabled, useDataSource stays
    // null, so no later bind can publish the proxy.
    @Activate
    void activate() {

        // default to true if config not found
        if (!workflowConfig.getConfig().get("enabled").defaultTo(Boolean.TRUE).asBoolean()) {
            logger.warn("Workflow config has not been enabled, no datasource registered for workflow.");
            return;
        }

        // get the workflow data source
        useDataSource = workflowConfig.getConfig().get("useDataSource").asString();
        // Picks up a source that was bound before activation. If none matches yet,
        // bindDataSourceService publishes the proxy when that source arrives.
        dataSourceService = dataSourceServices.get(useDataSource);
        if (isDataSourceReady()) {
            registerProxyService();
        }

    }

    @Deactivate
    void deactivate() {
        unregisterProxyService();
    }

    @Override
    public boolean isDataSourceReady() {
        return dataSourceService != null;
    }

    // Each forwarding call fetches the DataSource from the service again rather than keeping its
    // own copy.
    @Override
    public Connection getConnection() throws SQLException {
        return dataSourceService.getDataSource().getConnection();
    }

    @Override
    public Connection getConnection(
            String username,
            String password)
            throws SQLException {
        return dataSourceService.getDataSource().getConnection(username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return dataSourceService.getDataSource().getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        dataSourceService.getDataSource().setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        dataSourceService.getDataSource().setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return dataSourceService.getDataSource().getLoginTimeout();
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return dataSourceService.getDataSource().getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> clazz) throws SQLException {
        return dataSourceService.getDataSource().unwrap(clazz);
    }

    @Override
    public boolean isWrapperFor(Class<?> clazz) throws SQLException {
        return dataSourceService.getDataSource().isWrapperFor(clazz);
    }

    @VisibleForTesting
    void registerProxyService() {
        // register the service
        Hashtable<String, String> properties = new Hashtable<>();
        properties.put(SERVICE_DESCRIPTION, "Activiti DataSource Proxy Service");
        properties.put(SERVICE_VENDOR, "BraleDex AS.");

        // Publishes through the bundle context of this class's bundle. Callers invoke it only on
        // the change to ready, which keeps a single registration.
        serviceRegistration = FrameworkUtil.getBundle(ActivitiDataSourceProxy.class)
                .getBundleContext()
                .registerService(DataSourceProxy.class, this, properties);
    }

    private void unregisterProxyService() {
        if (null != serviceRegistration) {
            serviceRegistration.unregister();
            serviceRegistration = null;
        }
    }

    // Null before activation or when workflow is disabled.
    @Override
    public String getDataSourceName() { return useDataSource; }
}
