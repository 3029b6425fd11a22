/*
 * Builds a Flowable process engine on the injected data source from the workflow configuration,
 * deploys the BPMN files of the configured directory, then publishes a model resource and an
 * execution resource as CollectionResourceProvider services, each under a router prefix and tagged
 * with the workflow feature. The component ignores configuration and declares no service of its
 * own; it only registers the two providers. The engine and the registration list are the state
 * shared by the constructor and deactivate, which unregisters every provider before it closes the
 * engine.
 */
package org.braledex.openidm.workflow.activiti.impl;

import static org.braledex.openidm.workflow.activiti.impl.WorkflowConfig.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.workflow.activiti.impl.datasource.DataSourceProxy;
import org.braledex.secrets.NoSuchSecretException;
import org.flowable.common.engine.impl.interceptor.RetryInterceptor;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.ProcessEngineConfiguration;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.impl.cfg.StandaloneProcessEngineConfiguration;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The workflow engine: a Flowable process engine on the data source that the workflow configuration names
 * ({@link DataSourceProxy}), with the BPMN files of {@code workflowDirectory} deployed, and its resources
 * {@code workflow/model} ({@link ModelResource}) and {@code workflow/execution} ({@link ExecutionResource}) routed as
 * part of the {@code workflow} feature.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Workflow Service")
@Component(name = WorkflowService.PID, configurationPolicy = ConfigurationPolicy.IGNORE, service = {},
        immediate = true)
public class WorkflowService {

    static final Logger logger = LoggerFactory.getLogger(WorkflowService.class);

    static final String PID = "org.braledex.openidm.workflow.engine";

    /** Routes of the workflow resources. */
    static final String MODEL_ROUTE = "workflow/model";
    static final String EXECUTION_ROUTE = "workflow/execution";

    // Built once in the constructor, shared by both resources and closed in deactivate.
    private final ProcessEngine processEngine;
    // Filled by register so that deactivate can unregister each provider it published.
    private final List<ServiceRegistration<CollectionResourceProvider>> registrations = new ArrayList<>();

    @Activate
    public WorkflowService(@Reference WorkflowConfig workflowConfig, @Reference DataSourceProxy dataSource,
            @Reference MetricsCollector metricsCollector, BundleContext bundleContext) {
        final JsonValue config = workflowConfig.getConfig();
        final StandaloneProcessEngineConfiguration engineConfig = new StandaloneProcessEngineConfiguration();
        // no process here uses the event registry, whose schema updates take a database lock at every start
        engineConfig.setDisableEventRegistry(true);
        // DB_SCHEMA_UPDATE_TRUE makes the engine create or upgrade its tables when it is built.
        // The async executor runs timers and asynchronous jobs. Without configuration the table
        // prefix is empty and the history level is "audit".
        engineConfig.setDataSource(dataSource)
                .setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE)
                .setAsyncExecutorActivate(true)
                .setTablePrefixIsSchema(config.get(TABLE_PREFIX_IS_SCHEMA).defaultTo(false).asBoolean())
                .setDatabaseTablePrefix(config.get(TABLE_PREFIX).defaultTo("").asString())
                .setHistory(config.get(HISTORY).defaultTo("audit").asString());
        final JsonValue mail = config.get(MAIL);
        // Mail is configured only when a host is given; the port then defaults to 25, and both
        // STARTTLS and SSL default to off.
        if (mail.isDefined(MAIL_HOST)) {
            engineConfig.setMailServerHost(mail.get(MAIL_HOST).asString())
                    .setMailServerPort(mail.get(MAIL_PORT).defaultTo(25).asInteger())
                    .setMailServerUsername(mail.get(MAIL_USERNAME).asString())
                    .setMailServerUseTLS(mail.get(MAIL_STARTTLS).defaultTo(false).asBoolean())
                    .setMailServerUseSSL(mail.get(MAIL_USE_SSL).defaultTo(false).asBoolean())
                    .setMailServerDefaultFrom(mail.get(MAIL_DEFAULT_FROM).asString())
                    .setMailServerForceTo(mail.get(MAIL_FORCE_TO).asString());
            try {
                // A missing secret only logs a warning, so the engine still starts with mail set
                // up but no password.
                workflowConfig.revealPassword(engineConfig::setMailServerPassword);
            } catch (NoSuchSecretException e) {
                logger.warn("No mail password for workflow", e);
            }
        }
        // The retry interceptor is added only when a retry count is configured. It is a
        // pre-command interceptor, so it wraps each engine command. With the defaults, the first
        // wait is 50 ms and each later wait is multiplied by 5: 50, 250, 1250 ms.
        if (config.isDefined(NUM_RETRIES)) {
            final RetryInterceptor retryInterceptor = new RetryInterceptor();
            retryInterceptor.setNumOfRetries(config.get(NUM_RETRIES).asInteger());
            retryInterceptor.setWaitIncreaseFactor(config.get(WAIT_INCREASE_FACTOR).defaultTo(5).asInteger());
            retryInterceptor.setWaitTimeInMs(config.get(WAIT_TIME_MS).defaultTo(50).asInteger());
            engineConfig.setCustomPreCommandInterceptors(List.of(retryInterceptor));
        }
        // The engine must exist before deployment, because deployWorkflowDirectory takes its
        // repository service.
        processEngine = engineConfig.buildProcessEngine();
        deployWorkflowDirectory(config.get(WORKFLOWDIR).asString());

        final boolean legacy = config.get(DEPLOY_ONLY_LEGACY_PROCESS_DEFINITIONS).defaultTo(false).asBoolean();
        register(bundleContext, MODEL_ROUTE, new ModelResource(processEngine, legacy, metricsCollector));
        register(bundleContext, EXECUTION_ROUTE, new ExecutionResource(processEngine, metricsCollector));
        logger.info("Workflow engine started on data source {}", dataSource.getDataSourceName());
    }

    /** Deploys each BPMN file of the directory (relative to the project), unless deployed unchanged already. */
    private void deployWorkflowDirectory(String directory) {
        // With no directory configured, nothing is deployed.
        if (directory == null) {
            return;
        }
        File dir = new File(directory);
        // A relative path is resolved against the project location.
        if (!dir.isAbsolute()) {
            dir = new File(IdentityServer.getInstance().getProjectLocation(), directory);
        }
        // listFiles returns null when the directory is missing or unreadable, and the loop below
        // treats that as no files.
        final File[] files = dir.listFiles((d, name) -> name.endsWith(".bpmn20.xml") || name.endsWith(".bpmn"));
        final RepositoryService repositoryService = processEngine.getRepositoryService();
        for (File file : files == null ? new File[0] : files) {
            try {
                // With duplicate filtering, the engine skips a deployment whose name and content
                // match the last deployment of that name. Restarting with unchanged files
                // therefore creates no new process versions.
                repositoryService.createDeployment().enableDuplicateFiltering().name(file.getName())
                        .addBytes(file.getName(), Files.readAllBytes(file.toPath())).deploy();
            } catch (IOException | RuntimeException e) {
                // A failing file is logged and skipped, so the remaining files are still deployed.
                logger.error("Failed to deploy workflow file {}", file, e);
            }
        }
    }

    private void register(BundleContext bundleContext, String route, CollectionResourceProvider provider) {
        final Hashtable<String, Object> properties = new Hashtable<>();
        // The router prefix is the route; the feature name ties the provider to the workflow
        // feature.
        properties.put("openidm.router.prefix", route);
        properties.put("openidm.feature.name", new String[] { "workflow" });
        registrations.add(bundleContext.registerService(CollectionResourceProvider.class, provider, properties));
    }

    @Deactivate
    void deactivate() {
        // The providers are unregistered before the engine closes, so no routed request reaches a
        // closed engine.
        registrations.forEach(ServiceRegistration::unregister);
        registrations.clear();
        processEngine.close();
    }
}
