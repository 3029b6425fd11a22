package org.braledex.openidm.util;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.braledex.http.HttpApplicationException;
import org.braledex.http.handler.HttpClientHandler;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.secrets.SecretsProvider;

/**
 * Builds the HTTP client that sends the server's outgoing requests, from the configuration of the component that
 * uses it. Keys read (all optional, others are ignored):
 * <ul>
 *     <li>{@code connectionTimeout}: how long to wait for a connection, default 10 seconds;</li>
 *     <li>{@code soTimeout}: how long to wait for each response, default no limit;</li>
 *     <li>{@code protocolVersion}: {@code HTTP/1.1} (default) or {@code HTTP/2};</li>
 *     <li>{@code followRedirects}: whether to follow redirects, default false;</li>
 *     <li>{@code proxy}: {@code {"uri": "http://host:port", "userName": ..., "password": ...}}, where the password may
 *     be a string or a {@code {"$purpose": {"name": ...}}} secret reference, resolved through the secrets
 *     provider.</li>
 * </ul>
 * A duration is a number of milliseconds or a text such as {@code "30 seconds"}, {@code "500 ms"} or
 * {@code "2 minutes"}.
 */
public final class ClientHandlerBuilder {

    private static final Duration DEFAULT_CONNECTION_TIMEOUT = Duration.ofSeconds(10);
    /**
     * The pattern takes digits, then an optional unit of letters, with spaces allowed around them.
     * A sign or a decimal point fails the match, so "-5" and "1.5 s" are refused.
     */
    private static final Pattern DURATION = Pattern.compile("\\s*(\\d+)\\s*([a-zA-Z]*)\\s*");

    private final JsonValue config;
    private SecretsProvider secretsProvider;

    private ClientHandlerBuilder(JsonValue config) {
        this.config = config;
    }

    /**
     * Starts a builder for the configuration.
     *
     * @param config the component's configuration
     * @return the builder
     */
    public static ClientHandlerBuilder handlerFromConfig(JsonValue config) {
        // A null configuration is wrapped so that the reads in build are made on a JsonValue
        // rather than on null.
        return new ClientHandlerBuilder(config == null ? new JsonValue(null) : config);
    }

    /**
     * Sets the provider that resolves secret references in the configuration.
     *
     * @param secretsProvider the provider
     * @return this builder
     */
    public ClientHandlerBuilder withSecretsProvider(SecretsProvider secretsProvider) {
        this.secretsProvider = secretsProvider;
        return this;
    }

    /**
     * Builds the client.
     *
     * @return a handler sending requests through the client; the caller closes it
     * @throws HttpApplicationException if the configuration is not valid
     */
    public HttpClientHandler build() throws HttpApplicationException {
        try {
            final HttpClient.Builder builder = HttpClient.newBuilder()
                    .connectTimeout(duration(config.get("connectionTimeout"), DEFAULT_CONNECTION_TIMEOUT))
                    .version(protocolVersion(config.get("protocolVersion")))
                    .followRedirects(config.get("followRedirects").defaultTo(false).asBoolean()
                            ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER);
            final JsonValue proxy = config.get("proxy");
            if (proxy.isNotNull()) {
                configureProxy(builder, proxy);
            }
            return new HttpClientHandler(builder.build(), duration(config.get("soTimeout"), null));
        } catch (JsonValueException | IllegalArgumentException e) {
            throw new HttpApplicationException("Invalid HTTP client configuration: " + e.getMessage(), e);
        }
    }

    private void configureProxy(HttpClient.Builder builder, JsonValue proxy) {
        final URI uri = URI.create(proxy.get("uri").required().asString());
        // A URI without "//", such as "proxy:8080", parses with a scheme but no host and is
        // refused here.
        if (uri.getHost() == null) {
            throw new JsonValueException(proxy.get("uri"), "Proxy URI has no host");
        }
        final int port = uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        builder.proxy(ProxySelector.of(new InetSocketAddress(uri.getHost(), port)));
        final String userName = proxy.get("userName").asString();
        // Credentials are only set up when a user name is given, and the password is then
        // required.
        if (userName != null) {
            final JsonValue password = proxy.get("password").required();
            final String revealed = secretsProvider != null
                    ? SecretsUtil.revealSecret(secretsProvider, password).asString()
                    : password.asString();
            if (revealed == null) {
                throw new JsonValueException(password, "Proxy password is a secret reference but no secrets "
                        + "provider is set");
            }
            final PasswordAuthentication credentials = new PasswordAuthentication(userName, revealed.toCharArray());
            builder.authenticator(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // Credentials are given only for proxy challenges, never to the target server.
                    return getRequestorType() == RequestorType.PROXY ? credentials : null;
                }
            });
        }
    }

    private static HttpClient.Version protocolVersion(JsonValue value) {
        // The value is trimmed and upper-cased first, so " http/2 " matches.
        final String version = value.defaultTo("HTTP/1.1").asString().trim().toUpperCase(Locale.ROOT);
        switch (version) {
        case "HTTP/1.1":
        case "HTTP_1_1":
            return HttpClient.Version.HTTP_1_1;
        case "HTTP/2":
        case "HTTP/2.0":
        case "HTTP_2":
            return HttpClient.Version.HTTP_2;
        default:
            throw new JsonValueException(value, "Unknown protocol version " + version);
        }
    }

    private static Duration duration(JsonValue value, Duration defaultValue) {
        if (value.isNull()) {
            return defaultValue;
        }
        if (value.isNumber()) {
            // A bare number is milliseconds, so 30000 means 30 seconds.
            return Duration.ofMillis(value.asLong());
        }
        final Matcher matcher = DURATION.matcher(value.asString());
        if (!matcher.matches()) {
            throw new JsonValueException(value, "Invalid duration");
        }
        final long amount = Long.parseLong(matcher.group(1));
        switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
        // An empty unit is also milliseconds, so the text "500" is 500 ms. Here "m" means minutes,
        // not milliseconds.
        case "":
        case "ms":
        case "milliseconds":
            return Duration.ofMillis(amount);
        case "s":
        case "second":
        case "seconds":
            return Duration.ofSeconds(amount);
        case "m":
        case "min":
        case "minute":
        case "minutes":
            return Duration.ofMinutes(amount);
        case "h":
        case "hour":
        case "hours":
            return Duration.ofHours(amount);
        default:
            throw new JsonValueException(value, "Unknown duration unit " + matcher.group(2));
        }
    }
}
