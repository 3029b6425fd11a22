/*
 * Turns a JSON secrets file under the project location into key lookups, an OSGi-registered
 * SecretsProvider and a "secrets" router endpoint. Each activation or modification reads the file,
 * builds a provider from it with the injected DefaultSecretsConfiguration, and registers that
 * provider in place of the last one. It also keeps the raw JSON for the "_config" action. Lookups
 * go through static helpers that block on the provider's promise and return an empty Optional on a
 * missing secret or an interrupt. putSecret and removeSecret rewrite the file only, so the
 * provider and the stored JSON stay as they are until activate runs again.
 */
package org.braledex.openidm.secrets.impl;

import static org.braledex.json.JsonValue.field;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.LinkedList;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.SingletonResourceProvider;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.secrets.SecretsService;
import org.braledex.openidm.secrets.config.ConfigurationReader;
import org.braledex.openidm.secrets.config.Secret;
import org.braledex.openidm.secrets.config.Secrets;
import org.braledex.openidm.secrets.config.SecretsConfigurationException;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.Pair;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the OpenIDM Secrets Service. <br>
 */
// @formatter:off
@Component(name = DefaultSecretsService.PID)
@RouterPrefix("secrets")
// @formatter:on
public class DefaultSecretsService implements SecretsService, SingletonResourceProvider {

    /** Component/service PID */
    static final String PID = "org.braledex.openidm.secrets";

    /**
     * Appended to the absolute project location, giving for example "<project>/conf/secrets.json"
     * on a system whose separator is "/".
     */
    private static final String SECRETS_CONFIGURATION = File.separator + "conf" + File.separator + "secrets.json";
    /**
     * Field names of the file layout: a "stores" array whose entries hold a "name" and a "config",
     * the config holding a "mappings" array whose entries carry "secretId", "types" and "aliases".
     */
    private static final String STORES = "stores";
    private static final String STORE_CONFIG = "config";
    private static final String STORE_NAME = "name";
    private static final String STORE_MAPPINGS = "mappings";
    private static final String SECRET_ID = "secretId";
    private static final String SECRET_TYPES = "types";
    private static final String SECRET_ALIASES = "aliases";

    private static final Logger logger = LoggerFactory.getLogger(DefaultSecretsService.class);

    /**
     * One reader shared by every instance; activate calls it twice per run.
     */
    private static final ConfigurationReader configurationReader = new ConfigurationReader();

    /**
     * Passed to asSecretsProvider on each activation, so the provider is built from whatever it
     * holds at that moment.
     */
    @Reference
    private volatile DefaultSecretsConfiguration secretsConfiguration;

    /**
     * Volatile so lookups on other threads see the provider that a reconfiguration swaps in.
     */
    private volatile SecretsProvider secretsProvider;
    private volatile JsonValue secretsConfig;
    /**
     * Read and written only inside the synchronized registerSecretsProvider and deactivate.
     */
    private ServiceRegistration<SecretsProvider> providerRegistration;

    /**
     * Set by activate; putSecret and removeSecret read and write the file at this path.
     */
    private Path configurationFilePath;

    /**
     * The default constructor.
     */
    public DefaultSecretsService() {
    }

    /**
     * Constructor with a given secrets configuration.
     *
     * @param secretsConfiguration the secrets configuration.
     */
    public DefaultSecretsService(DefaultSecretsConfiguration secretsConfiguration) {
        // Lets the service be built outside OSGi injection, with the configuration supplied
        // directly.
        this.secretsConfiguration = secretsConfiguration;
    }

    /**
     * Activate.
     *
     * @param componentContext The component context.
     */
    @Activate
    @Modified
    public void activate(ComponentContext componentContext) {
        // Runs on every activation; Security.addProvider does not install a second provider under
        // a name already present.
        Security.addProvider(new BouncyCastleProvider());
        configurationFilePath = Paths.get(IdentityServer.getInstance().getProjectLocation().getAbsoluteFile() + SECRETS_CONFIGURATION);
        // An empty result ends activation with an exception, before any provider is built or
        // registered.
        Secrets secrets = configurationReader.readConfiguration(configurationFilePath)
                .orElseThrow(() -> new SecretsConfigurationException("Reading secrets configuration failed"));
        // Built before registration so that the service offered in the next step is the new
        // provider.
        this.secretsProvider = secrets.asSecretsProvider(secretsConfiguration);
        registerSecretsProvider(componentContext);
        // The file is read a second time as raw JSON for the "_config" action; at this point the
        // new provider is already registered even if this read fails.
        try {
            this.secretsConfig = configurationReader.readSecretConfiguration(configurationFilePath);
        } catch (IOException e) {
            throw new SecretsConfigurationException("Reading secrets configuration failed");
        }
        logger.debug("Successfully parsed secrets configuration");
    }

    /**
     * Offers the provider as a service, in place of the one of the previous configuration.
     */
    private synchronized void registerSecretsProvider(ComponentContext componentContext) {
        // Drops the previous registration first, so at most one provider from this component is
        // registered at a time.
        deactivate();
        providerRegistration = componentContext.getBundleContext()
                .registerService(SecretsProvider.class, secretsProvider, null);
    }

    /**
     * Also called from registerSecretsProvider; the null check makes repeated calls harmless, and
     * clearing the field keeps the same registration from being unregistered twice.
     */
    @Deactivate
    synchronized void deactivate() {
        if (providerRegistration != null) {
            providerRegistration.unregister();
            providerRegistration = null;
        }
    }

    @Override
    public Optional<Key> getKey(Purpose<? extends CryptoKey> purpose, String alias) {
        // Uses the helper that yields the exported key alone.
        return getIdAndKey(() -> secretsProvider.getNamedSecret(purpose, alias), mapCryptoKeyToKey);
    }

    @Override
    public Optional<Pair<String, Key>> getActiveKey(Purpose<? extends CryptoKey> purpose) {
        // Uses the helper that pairs the key's stable id with the exported key, so callers learn
        // which key is active.
        return getKey(() -> secretsProvider.getActiveSecret(purpose), mapCryptoKeyToIdKeyPair);
    }

    @Override
    public Optional<KeyPair> getKeyPair(Purpose<? extends SigningKey> purpose, String alias) {
        // Named lookup of a signing key, turned into a private and public key pair.
        return getKeyPair(() -> secretsProvider.getNamedSecret(purpose, alias), mapSigningKeyToKeyPair);
    }

    /**
     * Same mapping as the named case, applied to the purpose's active signing key.
     */
    @Override
    public Optional<KeyPair> getActiveKeyPair(Purpose<? extends SigningKey> purpose) {
        return getKeyPair(() -> secretsProvider.getActiveSecret(purpose), mapSigningKeyToKeyPair);
    }

    @Override
    public SecretsProvider getSecretsProvider() {
        // Null until activate has run once.
        return secretsProvider;
    }

    @Override
    public void putSecret(String storeName, Secret secret) {
        try {
            // Works on the file as it is now on disk, not on the JSON kept from activation.
            JsonValue jsonConfig = JsonUtil
                    .parseStringified(new String(Files.readAllBytes(configurationFilePath), StandardCharsets.UTF_8));
            jsonConfig.get(STORES).stream()
                    .filter(store -> store.get(STORE_NAME).asString().equals(storeName))
                    .map(store -> store.get(STORE_CONFIG).get(STORE_MAPPINGS))
                    .forEach(mapping -> {
                        // Drops any entry already holding this secretId; the leaf of each pointer
                        // is its index in mappings, and removing from the highest index down keeps
                        // the lower ones valid: matches at 1 and 3 are removed as 3 then 1, while
                        // removing 1 first would shift the old 3 to 2.
                        mapping.stream()
                                .filter(s -> s.get(SECRET_ID).asString().equals(secret.getSecretId()))
                                .map(s -> s.getPointer().leaf())
                                .collect(Collectors.toCollection(LinkedList::new))
                                .descendingIterator().forEachRemaining(mapping::remove);
                        // The new entry is appended at the end, with the secret's types written as
                        // their enum names.
                        mapping.add(JsonValue.object(
                                field(SECRET_ID, secret.getSecretId()),
                                field(SECRET_TYPES, secret.getTypes().stream()
                                        .map(Enum::toString)
                                        .collect(Collectors.toList())),
                                field(SECRET_ALIASES, secret.getAliasNames())));
                    });
            // The whole document is written back pretty-printed; if no store has this name the
            // content is rewritten unchanged.
            Files.write(configurationFilePath, JsonUtil.writePrettyValueAsString(jsonConfig).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SecretsConfigurationException("Unable to add secret");
        }
    }

    @Override
    public void removeSecret(String storeName, String secretId) {
        try {
            // As in putSecret, this starts from the file on disk and leaves the in-memory provider
            // untouched.
            JsonValue jsonConfig = JsonUtil
                    .parseStringified(new String(Files.readAllBytes(configurationFilePath), StandardCharsets.UTF_8));
            jsonConfig.get(STORES).stream()
                    .filter(store -> store.get(STORE_NAME).asString().equals(storeName))
                    .forEach((store) -> {
                        // Entries are removed by their full pointer from the document root, last
                        // first, so that no removal shifts the position of another.
                        store.get(STORE_CONFIG).get(STORE_MAPPINGS).stream()
                                .filter(secret -> secret.get(SECRET_ID).asString().equals(secretId))
                                .map(JsonValue::getPointer)
                                .collect(Collectors.toCollection(LinkedList::new))
                                .descendingIterator().forEachRemaining(jsonConfig::remove);
                    });
            // Rewrites the file even when nothing matched, so its content is re-serialized but
            // otherwise unchanged.
            Files.write(configurationFilePath, JsonUtil.writePrettyValueAsString(jsonConfig).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SecretsConfigurationException("Unable to remove secret");
        }
    }

    @VisibleForTesting
    static Optional<Pair<String, Key>> getKey(
            Supplier<Promise<? extends CryptoKey, NoSuchSecretException>> secretSupplier,
            Function<CryptoKey, Pair<String, Key>, NoSuchSecretException> mappingFunction) {
        try {
            // Blocks until the supplier's promise resolves, maps the CryptoKey and wraps the
            // result; the raw Optional cast satisfies the declared generic return type.
            return Optional.class.cast(secretSupplier.get().then(mappingFunction).then(Optional::of).getOrThrow());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            logger.error("Unable to find key", e);
            return Optional.empty();
        } catch (NoSuchSecretException e) {
            // A missing secret is logged and reported as empty rather than thrown.
            logger.error("Unable to find key", e);
            return Optional.empty();
        }
    }

    @VisibleForTesting
    static Optional<Key> getIdAndKey(
            Supplier<Promise<? extends CryptoKey, NoSuchSecretException>> secretSupplier,
            Function<CryptoKey, Key, NoSuchSecretException> mappingFunction) {
        try {
            // Same flow as getKey, but the mapping yields the key alone, with no id.
            return Optional.class.cast(secretSupplier.get().then(mappingFunction).then(Optional::of).getOrThrow());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Unable to find key", e);
            return Optional.empty();
        } catch (NoSuchSecretException e) {
            logger.error("Unable to find key", e);
            return Optional.empty();
        }
    }

    /**
     * Get the key pair from the key material.
     *
     * @param secretSupplier The secret.
     * @param mappingFunction The mapping function to map a {@link SigningKey} to a {@link KeyPair}.
     * @return The key pair.
     */
    @VisibleForTesting
    static Optional<KeyPair> getKeyPair(Supplier<Promise<? extends SigningKey, NoSuchSecretException>> secretSupplier,
            Function<SigningKey, KeyPair, NoSuchSecretException> mappingFunction) {
        try {
            // Same blocking and error handling as the CryptoKey helpers, applied to signing keys.
            return Optional.class.cast(secretSupplier.get().then(mappingFunction).then(Optional::of).getOrThrow());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Unable to find key", e);
            return Optional.empty();
        } catch (NoSuchSecretException e) {
            logger.error("Unable to find key", e);
            return Optional.empty();
        }
    }

    @VisibleForTesting
    static Function<SigningKey, KeyPair, NoSuchSecretException> mapSigningKeyToKeyPair = signingKey -> {
        // The raw export is expected to be a PrivateKey; any other type fails the cast.
        PrivateKey privateKey = (PrivateKey) signingKey.export(KeyFormatRaw.INSTANCE);
        // A signing key without a public key gives a KeyPair whose public half is null.
        PublicKey publicKey = signingKey.getPublicKey().orElse(null);
        return new KeyPair(publicKey, privateKey);
    };

    @VisibleForTesting
    static Function<CryptoKey, Key, NoSuchSecretException> mapCryptoKeyToKey = cryptoKey -> {
        // The raw export must be a java.security.Key, or the cast fails.
        Key key = (Key) cryptoKey.export(KeyFormatRaw.INSTANCE);
        return key;
    };

    @VisibleForTesting
    static Function<CryptoKey, Pair<String, Key>, NoSuchSecretException> mapCryptoKeyToIdKeyPair = cryptoKey -> {
        Key key = (Key) cryptoKey.export(KeyFormatRaw.INSTANCE);
        // Pairs the key's stable id with the raw exported key.
        return Pair.of(cryptoKey.getStableId(), key);
    };

    @Override
    public Promise<ActionResponse, ResourceException> actionInstance(Context context, ActionRequest actionRequest) {
        // Only "_config" is handled, and it returns the JSON read at the last activation, not any
        // edits made since by putSecret or removeSecret.
        if (actionRequest.getAction().equals("_config")) {
            return Promises.newResultPromise(Responses.newActionResponse(secretsConfig));
        }
        // Any other action name gives a failed promise rather than a thrown exception.
        return Promises.newExceptionPromise(new BadRequestException("Unknown action"));
    }

}
