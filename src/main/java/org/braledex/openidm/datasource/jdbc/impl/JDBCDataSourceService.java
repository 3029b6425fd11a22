package org.braledex.openidm.datasource.jdbc.impl;

import javax.sql.DataSource;

import org.braledex.json.JsonValue;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.config.enhanced.InvalidException;
import org.braledex.openidm.datasource.jdbc.DataSourceService;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * A JDBC data source with a HikariCP pool, one per factory configuration {@code datasource.jdbc-<name>}.
 * Configuration keys: {@code jdbcUrl} (required), {@code driverClass}, {@code username}, {@code password},
 * {@code connectionTimeout} (milliseconds) and {@code connectionPool} ({@code maximumPoolSize},
 * {@code minimumIdle}, {@code idleTimeout}, {@code maxLifetime}). The pool opens its connections lazily, so the
 * service starts even while the database is down; a request then fails until it is back.
 */
@Component(name = JDBCDataSourceService.PID, configurationPolicy = ConfigurationPolicy.REQUIRE,
        service = DataSourceService.class)
@ServiceDescription("JDBC data source")
@ServiceVendor("BraleDex AS.")
public class JDBCDataSourceService implements DataSourceService {

    /** The factory pid of the data source configurations. */
    public static final String PID = "org.braledex.openidm.datasource.jdbc";

    private static final Logger logger = LoggerFactory.getLogger(JDBCDataSourceService.class);

    private final HikariDataSource dataSource;

    /**
     * Opens the pool described by the component's configuration.
     *
     * @param context the component context
     * @param enhancedConfig reads the JSON configuration
     */
    @Activate
    public JDBCDataSourceService(ComponentContext context, @Reference EnhancedConfig enhancedConfig) {
        JsonValue config = enhancedConfig.getConfigurationAsJson(context);
        String name = enhancedConfig.getConfigurationFactoryPid(context);
        // Any InvalidException from poolConfig escapes the constructor, so the component fails to
        // activate and no pool is created.
        this.dataSource = new HikariDataSource(poolConfig(name, config));
        logger.info("Data source {} ready for {}", name, dataSource.getJdbcUrl());
    }

    /**
     * Turns a data source configuration into a pool configuration.
     *
     * @param name the data source's name, used for the pool's name
     * @param config the data source configuration
     * @return the pool configuration
     */
    public static HikariConfig poolConfig(String name, JsonValue config) {
        String jdbcUrl = config.get("jdbcUrl").asString();
        // An absent or blank URL is rejected before any pool exists, instead of starting a pool
        // that could never connect.
        if (jdbcUrl == null || jdbcUrl.isBlank()) {
            throw new InvalidException("Data source " + name + " has no jdbcUrl");
        }
        HikariConfig pool = new HikariConfig();
        // For example, the name "mysql" gives the pool "openidm-mysql", and a null name gives
        // "openidm-datasource".
        pool.setPoolName("openidm-" + (name != null ? name : "datasource"));
        pool.setJdbcUrl(jdbcUrl);
        // Only string values are applied; an absent or non-string key leaves HikariCP's own
        // setting in place.
        if (config.get("driverClass").isString()) {
            pool.setDriverClassName(config.get("driverClass").asString());
        }
        if (config.get("username").isString()) {
            pool.setUsername(config.get("username").asString());
        }
        if (config.get("password").isString()) {
            pool.setPassword(config.get("password").asString());
        }
        // The defaults here and below are in milliseconds: 30 000 is 30 seconds, 600 000 is 10
        // minutes and 1 800 000 is 30 minutes.
        pool.setConnectionTimeout(config.get("connectionTimeout").defaultTo(30_000).asLong());
        JsonValue settings = config.get("connectionPool");
        pool.setMaximumPoolSize(settings.get("maximumPoolSize").defaultTo(10).asInteger());
        pool.setMinimumIdle(settings.get("minimumIdle").defaultTo(2).asInteger());
        pool.setIdleTimeout(settings.get("idleTimeout").defaultTo(600_000).asLong());
        pool.setMaxLifetime(settings.get("maxLifetime").defaultTo(1_800_000).asLong());
        // Start without a connection: the database may come up after the server.
        pool.setInitializationFailTimeout(-1);
        return pool;
    }

    /** Closes the pool. */
    @Deactivate
    void deactivate() {
        // Closing releases the pooled connections, and the DataSource returned by getDataSource
        // can no longer be used.
        dataSource.close();
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }
}
