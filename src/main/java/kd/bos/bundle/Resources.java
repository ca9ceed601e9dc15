/*
 * Reads per-project text bundles from UTF-8 properties files at the classpath root, loads each on
 * its first lookup and caches it by project name; a key the bundle lacks gives the default value.
 */
package kd.bos.bundle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多语言资源：每个工程一个 &lt;project&gt;.properties（UTF-8），位于classpath根目录
 */
public class Resources {

    private static final Logger logger = LoggerFactory.getLogger(Resources.class);
    /**
     * A project whose file is missing or fails to load is still cached, with empty properties, so
     * its lookups return defaults and the file is not read again.
     */
    private static final Map<String, Properties> bundles = new ConcurrentHashMap<>();

    /**
     * The key itself when the bundle lacks it.
     */
    public static String getString(String project, String key) {
        return getString(project, key, key);
    }

    public static String getString(String project, String key, String defaultValue) {
        // computeIfAbsent loads each project at most once, even when many threads look it up at
        // the same time.
        return bundles.computeIfAbsent(project, Resources::load).getProperty(key, defaultValue);
    }

    public static String get(String project, String key, String defaultValue) {
        return getString(project, key, defaultValue);
    }

    private static Properties load(String project) {
        Properties properties = new Properties();
        // The leading slash reads from the classpath root, for example project "bos" reads
        // "/bos.properties".
        InputStream in = Resources.class.getResourceAsStream("/" + project + ".properties");
        if (in != null) {
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (Exception e) {
                // A failed read is logged, not thrown, and lookups then fall back to defaults.
                logger.warn("Resources: failed to load bundle " + project, e);
            }
        }
        return properties;
    }
}
