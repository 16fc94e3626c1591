package mnv.io.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import mnv.io.exception.BeanCreationException;

/**
 * Reads configuration keys such as {@code datasource.username}. The first source that holds the key
 * wins: a JVM system property of that name, then an environment variable of the key upper-cased
 * with '.' and '-' as '_' (DATASOURCE_USERNAME), then {@code application.yml} at the classpath root
 * with nested keys joined by dots.
 */
public final class ConfigLoader {

    private static final String YAML_RESOURCE = "application.yml";

    /** The classpath file does not change at run time, so it is read once. */
    private static volatile Map<String, String> yamlValues;

    private ConfigLoader() {
    }

    /**
     * Returns null when no source holds the key. Properties and environment are read on each call.
     */
    public static String getString(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        value = System.getenv(envName(key));
        if (value != null) {
            return value;
        }
        return yaml().get(key);
    }

    public static String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public static int getInt(String key, int defaultValue) {
        String value = getString(key);
        return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    }

    private static String envName(String key) {
        return key.toUpperCase(Locale.ROOT).replace('.', '_').replace('-', '_');
    }

    private static Map<String, String> yaml() {
        Map<String, String> values = yamlValues;
        if (values == null) {
            values = loadYaml();
            yamlValues = values;
        }
        return values;
    }

    private static Map<String, String> loadYaml() {
        Map<String, String> values = new LinkedHashMap<>();
        try (InputStream in = ConfigLoader.class.getClassLoader().getResourceAsStream(YAML_RESOURCE)) {
            if (in != null) {
                Object root = new Yaml().load(in);
                if (root instanceof Map<?, ?> map) {
                    flatten("", map, values);
                }
            }
        } catch (IOException e) {
            throw new BeanCreationException("Cannot read " + YAML_RESOURCE + ": " + e.getMessage(), e);
        }
        return values;
    }

    /** Nested maps become dotted keys; null values count as absent. */
    private static void flatten(String prefix, Map<?, ?> map, Map<String, String> out) {
        for (var entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                flatten(key + ".", nested, out);
            } else if (value != null) {
                out.put(key, String.valueOf(value));
            }
        }
    }
}
