/*
 * OSGi component, created only when its configuration exists, that holds the workflow engine's
 * settings and the mail server password. On activation it loads the configuration as JSON, warns
 * if it is disabled, and looks up a secret reference for the mail password. Other code then reads
 * settings through getConfig and gets the password through revealPassword. Both depend on activate
 * having run first.
 */
package org.braledex.openidm.workflow.activiti.impl;

import java.util.function.Consumer;

import org.braledex.json.JsonValue;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.constants.Purposes;
import org.braledex.openidm.util.SecretsUtil;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of Activiti Workflow Engine
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Activiti Workflow Configuration Service")
@Component(name = WorkflowConfig.PID, configurationPolicy = ConfigurationPolicy.REQUIRE,
        service = WorkflowConfig.class)
public class WorkflowConfig {

    static final Logger logger = LoggerFactory.getLogger(WorkflowConfig.class);

    public static final String PID = "org.braledex.openidm.workflow";

    /**
     * Key of the mail settings object. Of the mail keys, only MAIL and MAIL_PASSWORD are read in
     * this class.
     */
    public static final String MAIL = "mail";

    public static final String MAIL_HOST = "host";

    public static final String MAIL_PORT = "port";

    public static final String MAIL_USERNAME = "username";

    public static final String MAIL_PASSWORD = "password";

    public static final String MAIL_STARTTLS = "starttls";

    public static final String MAIL_USE_SSL = "useSSL";

    public static final String MAIL_DEFAULT_FROM = "defaultFrom";

    public static final String MAIL_FORCE_TO = "forceTo";

    public static final String TABLE_PREFIX = "tablePrefix";

    public static final String TABLE_PREFIX_IS_SCHEMA = "tablePrefixIsSchema";

    public static final String HISTORY = "history";
    public static final String USE_DATASOURCE = "useDataSource";

    public static final String WORKFLOWDIR = "workflowDirectory";

    public static final String NUM_RETRIES = "numberOfRetries";

    public static final String WAIT_INCREASE_FACTOR = "retryWaitIncreaseFactor";

    public static final String WAIT_TIME_MS = "retryWaitTimeMs";

    public static final String DEPLOY_ONLY_LEGACY_PROCESS_DEFINITIONS =
            "deployOnlyLegacyProcessDefinitions";

    /**
     * Set in activate and null until then.
     */
    private JsonValue config;
    /**
     * Null when the lookup in activate returns an empty result. revealPassword then passes null.
     */
    private SecretReference<GenericSecret> passwordSecret;

    @Reference
    private EnhancedConfig enhancedConfig;

    @Reference
    private SecretsProvider secretsProvider;

    @Activate
    void activate(ComponentContext componentContext) {
        config = enhancedConfig.getConfigurationAsJson(componentContext);

        // A missing "enabled" value counts as true. When it is false, only a warning is logged:
        // activation continues and the configuration and secret are still loaded.
        if (!config.get("enabled").defaultTo(Boolean.TRUE).asBoolean()) {
            logger.warn("Workflow config has not been enabled.");
        }
        // Passes the mail password value and the workflow email purpose. The mapping function
        // returns its argument unchanged.
        passwordSecret = SecretsUtil.genericSecretReferenceFromConfigOrPurpose(
                secretsProvider,
                mailPasswordSecret -> mailPasswordSecret,
                config.get(MAIL).get(MAIL_PASSWORD),
                Purposes.WORKFLOW_EMAIL_PURPOSE
        ).orElse(null);
    }

    /**
     * Returns the same JsonValue stored by activate, not a copy.
     */
    public JsonValue getConfig() {
        return config;
    }

    public void revealPassword(Consumer<String> passwordConsumer) throws NoSuchSecretException {
        // The secret is fetched again on each call and decoded as UTF-8. A NoSuchSecretException
        // from that fetch reaches the caller without the consumer being called.
        passwordConsumer.accept(passwordSecret == null ? null : passwordSecret.get().revealAsUtf8(String::valueOf));
    }
}
