package org.braledex.openidm.secrets.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.braledex.json.JsonException;
import org.braledex.json.JsonValue;
import org.braledex.openidm.util.JsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads {@code conf/secrets.json}: {@code {"stores": [{"name": ..., "config": {"file": ..., "storetype": ...,
 * "storePassword": ..., "mappings": [{"secretId": ..., "types": [...], "aliases": [...]}]}}]}}.
 */
public class ConfigurationReader {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationReader.class);

    /**
     * Reads and checks the configuration.
     *
     * @param path the file
     * @return the configuration, empty when the file cannot be read or is not a valid configuration
     */
    public Optional<Secrets> readConfiguration(Path path) {
        try {
            final List<Secrets.Store> stores = new ArrayList<>();
            // A missing or non-list stores entry fails the read.
            for (JsonValue store : readSecretConfiguration(path).get("stores").required().expect(List.class)) {
                final List<Secret> mappings = new ArrayList<>();
                // A store without mappings gets an empty list. Its file is still opened or made.
                for (JsonValue mapping : store.get("config").get("mappings").defaultTo(List.of()).expect(List.class)) {
                    mappings.add(new Secret(mapping.get("secretId").required().asString(),
                            mapping.get("types").defaultTo(List.of()).asList(String.class).stream()
                                    .map(Secret.Type::valueOf).collect(Collectors.toList()),
                            mapping.get("aliases").required().asList(String.class)));
                }
                stores.add(new Secrets.Store(store.get("name").required().asString(), store.get("config"), mappings));
            }
            return Optional.of(new Secrets(stores));
        } catch (IOException | JsonException | IllegalArgumentException e) {
            logger.error("Unable to read the secrets configuration {}", path, e);
            return Optional.empty();
        }
    }

    /**
     * Reads the configuration as JSON.
     *
     * @param path the file
     * @return its content
     * @throws IOException if the file cannot be read
     */
    public JsonValue readSecretConfiguration(Path path) throws IOException {
        return JsonUtil.parseStringified(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
    }
}
