package org.braledex.openidm.launcher;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the server: an embedded OSGi framework with the host bundles (SCR, ConfigAdmin, Felix HTTP Jetty)
 * found in {@code target/bundles}, the project's {@code conf/} loaded into ConfigAdmin, and then the
 * program's own bundle (the jar or class directory this class comes from).
 * <p>
 * Third-party libraries stay on the class path and reach the program's bundle by boot delegation; the
 * list below must name every package the bnd {@code Import-Package} instruction of the pom excludes.
 * Only the program's bundle delegates to the class path, and only for those packages: the host bundles see
 * the JDK alone, so that Felix HTTP Jetty keeps its own Jetty and servlet API even when others are on the
 * class path (as on the test class path, where a global {@code bundle.parent=framework} breaks Jetty).
 */
public final class Launcher {

    private static final Logger logger = LoggerFactory.getLogger(Launcher.class);

    /** Boot property holding the HTTP port. */
    public static final String HTTP_PORT = "openidm.port.http";
    /** System property naming the project directory (the one holding {@code conf/}). */
    public static final String PROJECT_LOCATION = "openidm.project.location";

    private static final String PID_PREFIX = "org.braledex.openidm.";
    private static final String CONFIG_ADMIN = "org.osgi.service.cm.ConfigurationAdmin";
    private static final String CONFIGURATION = "org.osgi.service.cm.Configuration";
    private static final long SERVICE_TIMEOUT_MILLIS = 30_000;

    /** Parent packages of the third-party code the program's bundle does not import. */
    private static final String[] BOOT_DELEGATED = {
        "com.fasterxml.jackson", "org.quartz", "org.flowable", "io.swagger", "com.google", "com.github.jknack", "org.openjdk.nashorn",
        "com.univocity", "org.bouncycastle", "org.identityconnectors", "javax.validation", "org.mariadb",
        "org.slf4j", "org.eclipse.jetty", "com.zaxxer"
    };

    private final Framework framework;
    /** System properties this launcher changed, with the value each had before (null when unset). */
    private final Map<String, String> previousSystemProperties;

    private Launcher(Framework framework, Map<String, String> previousSystemProperties) {
        this.framework = framework;
        this.previousSystemProperties = previousSystemProperties;
    }

    /** Starts the server and blocks until the framework stops. */
    public static void main(String[] args) throws Exception {
        Launcher launcher = start(Map.of());
        // On JVM exit the hook stops the framework, which also puts back the system properties the
        // start changed.
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop, "openidm-shutdown"));
        // Zero means no timeout: the main thread waits until the framework has stopped.
        launcher.framework.waitForStop(0);
    }

    /**
     * Starts the server. Overrides whose key starts with {@code openidm.} are boot properties (they win over
     * {@code conf/boot.properties} and over system properties, and are undone by {@link #stop()}); other
     * overrides are framework properties, e.g. {@code org.osgi.framework.storage} for the cache directory.
     */
    public static Launcher start(Map<String, String> overrides) throws Exception {
        Path home = codeLocation();
        Path target = home.getParent();
        Map<String, String> previous = new LinkedHashMap<>();

        // Overrides are applied before boot.properties is read. Boot properties only fill unset
        // keys, so an override always wins.
        for (Map.Entry<String, String> override : overrides.entrySet()) {
            if (override.getKey().startsWith("openidm.")) {
                setSystemProperty(previous, override.getKey(), override.getValue());
            }
        }
        // An unset or empty property resolves to the working directory. The absolute path is then
        // published for the bundles.
        Path project = Path.of(System.getProperty(PROJECT_LOCATION, "")).toAbsolutePath().normalize();
        if (System.getProperty(PROJECT_LOCATION) == null) {
            setSystemProperty(previous, PROJECT_LOCATION, project.toString());
        }
        Path conf = project.resolve("conf");
        for (Map.Entry<String, String> boot : bootProperties(conf).entrySet()) {
            // Existing system properties and the overrides above take precedence over the file.
            if (System.getProperty(boot.getKey()) == null) {
                setSystemProperty(previous, boot.getKey(), boot.getValue());
            }
        }

        Map<String, Object> properties = new HashMap<>();
        // Felix asks this map for a bundle's boot delegation loader when the bundle resolves.
        Map<Bundle, ClassLoader> bootLoaders = new ConcurrentHashMap<>();
        properties.put("felix.bootdelegation.classloaders", bootLoaders);
        properties.put(Constants.FRAMEWORK_STORAGE, target.resolve("felix-cache").toString());
        // The cache is wiped on the first init of each framework instance, so bundles from an
        // earlier run are not reused.
        properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Each parent gives itself and its subpackages: "org.slf4j" becomes
        // "org.slf4j,org.slf4j.*".
        properties.put(Constants.FRAMEWORK_BOOTDELEGATION, Stream.of(BOOT_DELEGATED)
                .map(p -> p + "," + p + ".*").collect(Collectors.joining(",")));
        // The boot parent gives bundles the JDK alone. Only the program bundle gets more, through
        // the loader map.
        properties.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_BOOT);
        properties.put("org.osgi.service.http.port", System.getProperty(HTTP_PORT, "8080"));
        // A parallel resolver misbehaves under mvn exec:java; one thread is plenty for a handful of bundles.
        properties.put("felix.resolver.parallelism", System.getProperty("felix.resolver.parallelism", "1"));
        // Applied last, so non-boot overrides replace any default set above, such as the storage
        // directory.
        overrides.forEach((key, value) -> {
            if (!key.startsWith("openidm.")) {
                properties.put(key, value);
            }
        });

        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class, Launcher.class.getClassLoader())
                .findFirst().orElseThrow(() -> new IllegalStateException("No OSGi framework on the class path"));
        @SuppressWarnings({"unchecked", "rawtypes"})
        Framework framework = factory.newFramework((Map) properties);
        Launcher launcher = new Launcher(framework, previous);
        try {
            framework.init();
            BundleContext context = framework.getBundleContext();
            // The listener is added before start, so errors raised while bundles start are logged.
            context.addFrameworkListener(event -> {
                if (event.getType() == FrameworkEvent.ERROR) {
                    logger.error("OSGi framework error in bundle {}", event.getBundle(), event.getThrowable());
                }
            });
            framework.start();
            // Host bundles come first because ConfigAdmin must be running before the configuration
            // is loaded. The configuration is in place before the program bundle starts.
            startHostBundles(context, target.resolve("bundles"));
            loadConfiguration(context, conf);
            // A reference: install uses the jar or directory in place, without copying it into the
            // cache.
            Bundle program = context.installBundle("reference:" + home.toUri());
            // The loader must be in the map before start, because the bundle resolves during start
            // and Felix looks it up then.
            bootLoaders.put(program, new DelegatedPackages(Launcher.class.getClassLoader()));
            program.start();
            logger.info("Started {} from {} with project {} on HTTP port {}", program.getSymbolicName(), home,
                    project, properties.get("org.osgi.service.http.port"));
            return launcher;
        } catch (Exception | Error e) {
            // Any failure stops the framework and restores the system properties before the error
            // is rethrown.
            launcher.stop();
            throw e;
        }
    }

    /** Stops the framework, waits for it to end and undoes the system properties the start set. */
    public void stop() {
        try {
            framework.stop();
            // Stop only begins shutting down; this waits up to 30 seconds for it to finish.
            framework.waitForStop(SERVICE_TIMEOUT_MILLIS);
        } catch (BundleException e) {
            logger.error("Could not stop the OSGi framework", e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the finally block still restores the properties.
            Thread.currentThread().interrupt();
        } finally {
            // Stop can run from both the shutdown hook and a caller. Clearing the map makes the
            // second run restore nothing.
            synchronized (previousSystemProperties) {
                previousSystemProperties.forEach((key, value) -> {
                    // Null records a property that was unset before the start.
                    if (value == null) {
                        System.clearProperty(key);
                    } else {
                        System.setProperty(key, value);
                    }
                });
                previousSystemProperties.clear();
            }
        }
    }

    /** The framework's own context, through which tests look up and register services. */
    public BundleContext getBundleContext() {
        return framework.getBundleContext();
    }

    /**
     * Returns a service registered under the given class name, waiting for it up to 30 seconds; null when
     * none comes. The object is the bundle's: its class is not the one of the same name on the class path.
     */
    public Object service(String className) throws InterruptedException {
        ServiceTracker<Object, Object> tracker = new ServiceTracker<>(framework.getBundleContext(), className, null);
        // True tracks every service of that name, even when its class differs from the tracker's,
        // as it does here.
        tracker.open(true);
        try {
            // Returns null when nothing appears within 30 seconds.
            return tracker.waitForService(SERVICE_TIMEOUT_MILLIS);
        } finally {
            tracker.close();
        }
    }

    /** The jar or class directory holding this class, which is also the program's bundle. */
    private static Path codeLocation() throws URISyntaxException {
        return Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static void setSystemProperty(Map<String, String> previous, String key, String value) {
        // Only the first value seen is kept, so a key set twice is restored to its value before
        // the launcher ran.
        previous.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    private static Map<String, String> bootProperties(Path conf) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        Path file = conf.resolve("boot.properties");
        if (Files.isRegularFile(file)) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            // Values are trimmed, so trailing spaces in the file do not reach the properties.
            properties.stringPropertyNames().forEach(name -> result.put(name, properties.getProperty(name).trim()));
        }
        return result;
    }

    /** Installs every jar of the directory, then starts each one that is not a fragment. */
    private static void startHostBundles(BundleContext context, Path directory) throws IOException, BundleException {
        if (!Files.isDirectory(directory)) {
            throw new IllegalStateException("No host bundles in " + directory + " (run the build first)");
        }
        List<Bundle> bundles = new ArrayList<>();
        try (Stream<Path> jars = Files.list(directory)) {
            // Sorting fixes the install order, so it does not depend on the order the directory is
            // listed.
            for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar")).sorted()::iterator) {
                bundles.add(context.installBundle(jar.toUri().toString()));
            }
        }
        for (Bundle bundle : bundles) {
            // Fragments attach to their host and cannot be started themselves.
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start();
            }
        }
    }

    /**
     * Gives ConfigAdmin one configuration per {@code conf/*.json}: {@code <name>.json} is pid
     * {@code org.braledex.openidm.<name>}, {@code <factory>-<alias>.json} a factory configuration of
     * {@code org.braledex.openidm.<factory>} named {@code <alias>}. ConfigAdmin's classes are the bundle's,
     * hence the reflection; location {@code "?"} lets any bundle's components bind to the configurations.
     */
    private static void loadConfiguration(BundleContext context, Path conf) throws Exception {
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(conf)) {
            try (Stream<Path> list = Files.list(conf)) {
                // Files are loaded in name order. A missing conf directory or one without .json
                // files leaves ConfigAdmin untouched.
                list.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().forEach(files::add);
            }
        }
        if (files.isEmpty()) {
            return;
        }
        ServiceTracker<Object, Object> tracker = new ServiceTracker<>(context, CONFIG_ADMIN, null);
        tracker.open(true);
        try {
            Object configAdmin = tracker.waitForService(SERVICE_TIMEOUT_MILLIS);
            if (configAdmin == null) {
                throw new IllegalStateException("ConfigurationAdmin service did not appear");
            }
            ServiceReference<Object> reference = tracker.getServiceReference();
            // The classes come from ConfigAdmin's own bundle, because the class path copy, if any,
            // is a different class.
            Class<?> adminClass = reference.getBundle().loadClass(CONFIG_ADMIN);
            Method getConfiguration = adminClass.getMethod("getConfiguration", String.class, String.class);
            Method getFactoryConfiguration = adminClass.getMethod("getFactoryConfiguration",
                    String.class, String.class, String.class);
            Method update = reference.getBundle().loadClass(CONFIGURATION).getMethod("update", Dictionary.class);

            for (Path file : files) {
                String fileName = file.getFileName().toString();
                String name = fileName.substring(0, fileName.length() - ".json".length());
                Hashtable<String, Object> properties = new Hashtable<>();
                properties.put("jsonconfig", Files.readString(file, StandardCharsets.UTF_8));
                // Only a dash that is neither first nor last splits the name, and it splits at the
                // first dash. For example, "sync-a" gives factory "org.braledex.openidm.sync" with
                // alias "a", "a-b-c" gives factory "a" with alias "b-c", and "-a" or "sync-" stays
                // a plain pid.
                int dash = name.indexOf('-');
                Object configuration;
                if (dash > 0 && dash < name.length() - 1) {
                    String alias = name.substring(dash + 1);
                    properties.put("config.factory-pid", alias);
                    configuration = invoke(getFactoryConfiguration, configAdmin,
                            PID_PREFIX + name.substring(0, dash), alias, "?");
                } else {
                    configuration = invoke(getConfiguration, configAdmin, PID_PREFIX + name, "?");
                }
                // The update stores the properties, which are then delivered to the bound
                // components.
                invoke(update, configuration, properties);
                logger.debug("Loaded {} into ConfigAdmin", fileName);
            }
        } finally {
            tracker.close();
        }
    }

    private static boolean delegated(String packageName) {
        for (String parent : BOOT_DELEGATED) {
            if (packageName.startsWith(parent)
                    && (packageName.length() == parent.length() || packageName.charAt(parent.length()) == '.')) {
                return true;
            }
        }
        return false;
    }

    /**
     * The program bundle's boot delegation loader: the boot-delegated packages from the class path, the JDK's
     * own packages, nothing else (Felix then looks in the bundle's wiring).
     */
    private static final class DelegatedPackages extends ClassLoader {
        private final ClassLoader classPath;

        DelegatedPackages(ClassLoader classPath) {
            // With the platform loader as parent, JDK classes resolve there, and any other class
            // that is not delegated fails to load.
            super(ClassLoader.getPlatformClassLoader());
            this.classPath = classPath;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            int dot = name.lastIndexOf('.');
            // Classes in the default package are never delegated.
            return dot > 0 && delegated(name.substring(0, dot))
                    ? classPath.loadClass(name) : super.loadClass(name, resolve);
        }

        @Override
        protected URL findResource(String name) {
            // A resource is delegated by its directory. For example, "org/slf4j/x.properties"
            // falls under package "org.slf4j".
            return resourceDelegated(name) ? classPath.getResource(name) : null;
        }

        @Override
        protected Enumeration<URL> findResources(String name) throws IOException {
            return resourceDelegated(name) ? classPath.getResources(name) : Collections.emptyEnumeration();
        }

        private static boolean resourceDelegated(String name) {
            int slash = name.lastIndexOf('/');
            // A leading slash is ignored. Resources at the root are never delegated.
            return slash > 0 && delegated(name.substring(name.startsWith("/") ? 1 : 0, slash).replace('/', '.'));
        }
    }

    private static Object invoke(Method method, Object target, Object... args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrapping lets callers see ConfigAdmin's own exception. An Error cause stays
            // wrapped.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
