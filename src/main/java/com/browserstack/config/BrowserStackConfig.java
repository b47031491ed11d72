/*
 * Loads the run's YAML settings into one map once per JVM, through a synchronized lazy singleton,
 * and answers typed questions about them. Most getters read the map again on each call and supply
 * a default for a missing key. The platform list and a copy of accessibilityOptions are taken once
 * in the constructor. Setters write back into the same map that getCapabilities hands out, so
 * changes through either are seen by every later getter.
 */
package com.browserstack.config;

import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The run's settings, read once per JVM from browserstack.yml in the working folder (or the file the
 * system property browserstack.config names). With no such file every getter answers its default.
 */
public class BrowserStackConfig {
    /**
     * Built on the first getInstance and never reset, so settings read when the agent starts serve
     * the whole JVM.
     */
    private static BrowserStackConfig instance;

    /**
     * The top-level map as SnakeYAML produced it, or an empty map when the file is missing or
     * holds no document.
     */
    private final Map<String, Object> settings;
    private final List<Platform> platforms = new ArrayList<Platform>();
    private String framework;
    /**
     * A copy made in the constructor, so later changes to accessibilityOptions in the settings map
     * don't reach it.
     */
    public Map<String, Object> accessibilityOptions;

    /** One platform of the settings' platforms list, with its capabilities. */
    public static class Platform {
        private final Map<String, Object> capabilities;

        Platform(Map<String, Object> capabilities) {
            this.capabilities = capabilities;
        }

        public Map<String, Object> getCapabilities() {
            return capabilities;
        }
    }

    public static File configFile() {
        return new File(System.getProperty("browserstack.config", "browserstack.yml"));
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized BrowserStackConfig getInstance() {
        if (instance == null) {
            instance = new BrowserStackConfig(configFile());
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private BrowserStackConfig(File file) {
        Map<String, Object> read = null;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                read = new Yaml().load(in);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
            }
        }
        settings = read != null ? read : new HashMap<String, Object>();
        framework = (String) settings.get("framework");
        Object list = settings.get("platforms");
        if (list instanceof List) {
            for (Object platform : (List<Object>) list) {
                platforms.add(new Platform((Map<String, Object>) platform));
            }
        }
        accessibilityOptions = map("accessibilityOptions");
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> map(String key) {
        Object value = settings.get(key);
        return value instanceof Map ? new HashMap<String, Object>((Map<String, Object>) value) : new HashMap<String, Object>();
    }

    /**
     * Any non-null value is read through its text: true in any letter case gives true, and any
     * other text gives false, e.g. the text 1.
     */
    private boolean flag(String key, boolean defaultValue) {
        Object value = settings.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    private String string(String key) {
        Object value = settings.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Detection runs only when the settings name no framework, and is repeated on later calls for
     * as long as it returns null.
     */
    public synchronized String getFramework() {
        if (framework == null) {
            framework = FrameworkDetectionUtils.getAutoDetectedFramework();
        }
        return framework;
    }

    public boolean shouldPatch() {
        return flag("browserstackAutomation", true);
    }

    /**
     * The system property turns accessibility on even when the settings leave it off.
     */
    public boolean isAccessibilitySession() {
        return flag("accessibility", false) || "true".equals(System.getProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM"));
    }

    public boolean isTestOpsSession() {
        return flag("testObservability", false);
    }

    public boolean isOBSSupportedTestNGCucumberSession() {
        return isTestOpsSession() && "cucumber-testng".equals(getFramework());
    }

    /**
     * Any run with an app set counts as an app session, not Automate.
     */
    public boolean isAutomateSession() {
        return getAppOptions() == null;
    }

    public boolean enableTestNGListeners() {
        return flag("enableTestNGListeners", true);
    }

    public String getUserName() {
        return string("userName");
    }

    public String getAccessKey() {
        return string("accessKey");
    }

    public Map<String, Object> getCapabilities() {
        return settings;
    }

    public List<Platform> getPlatforms() {
        return platforms;
    }

    /**
     * Defaults to 1; text that is not an integer throws NumberFormatException.
     */
    public Integer getNumberOfParallels() {
        Object value = settings.get("parallelsPerPlatform");
        return value == null ? 1 : Integer.valueOf(value.toString());
    }

    public String getRerunTests() {
        return string("rerunTests");
    }

    public boolean getPercy() {
        return flag("percy", false);
    }

    /**
     * Matched case-insensitively, so click gives CLICK; an unknown name throws
     * IllegalArgumentException from valueOf.
     */
    public PercyCaptureMode getPercyCaptureMode() {
        String mode = string("percyCaptureMode");
        return mode == null ? PercyCaptureMode.AUTO : PercyCaptureMode.valueOf(mode.toUpperCase());
    }

    /**
     * A new map on each call, holding only app. Its null result is what isAutomateSession and the
     * agent's Percy start test.
     */
    public Map<String, Object> getAppOptions() {
        if (settings.get("app") == null) {
            return null;
        }
        Map<String, Object> appOptions = new HashMap<String, Object>();
        appOptions.put("app", settings.get("app"));
        return appOptions;
    }

    /** proxyHost and proxyPort from the settings; empty when no proxy is set. */
    public Map<String, Object> getProxySettings() {
        Map<String, Object> proxy = new HashMap<String, Object>();
        if (settings.get("proxyHost") != null) {
            proxy.put("proxyHost", string("proxyHost"));
            // The port defaults to 80 when only a host is set; a non-numeric port throws
            // NumberFormatException.
            proxy.put("proxyPort", settings.get("proxyPort") == null ? 80 : Integer.parseInt(string("proxyPort")));
        }
        return proxy;
    }

    public Map<String, Object> getAccessibilityConfiguration() {
        return accessibilityOptions;
    }

    public Map<String, Object> getAccessibilityTags() {
        Map<String, Object> tags = new HashMap<String, Object>();
        // A missing tag list defaults to an empty list.
        tags.put("includeTagsInTestingScope", accessibilityOptions.getOrDefault("includeTagsInTestingScope", new ArrayList<String>()));
        tags.put("excludeTagsInTestingScope", accessibilityOptions.getOrDefault("excludeTagsInTestingScope", new ArrayList<String>()));
        return tags;
    }

    public void setBrowserstackLocal(Boolean browserstackLocal) {
        settings.put("browserstackLocal", browserstackLocal);
    }

    @SuppressWarnings("unchecked")
    public HashMap<Object, Object> getBrowserStackLocalOptions() {
        Object options = settings.get("browserStackLocalOptions");
        // Returns a copy, so edits take effect only through setBrowserStackLocalOptions.
        return options == null ? null : new HashMap<Object, Object>((Map<Object, Object>) options);
    }

    public void setBrowserStackLocalOptions(HashMap<Object, Object> options) {
        settings.put("browserStackLocalOptions", options);
    }

    public String getTestNGVersion() {
        return FrameworkDetectionUtils.getTestngVersion();
    }

    public String getJunit4Version() {
        return UtilityMethods.getJarVersion(JavaProperties.getClassPath(), "junit");
    }

    public String getJunit5Version() {
        return UtilityMethods.getJarVersion(JavaProperties.getClassPath(), "junit-jupiter-api");
    }
}
