/*
 * Points the settings lookup at a test YAML file and checks that the configuration instance
 * exposes the file's values through its getters. These include credentials, framework, session
 * kinds, parallels, reruns, Percy mode, proxy, capabilities, Local options, accessibility tags and
 * platforms. It then shows that checking the platforms can turn an accessibility session on after
 * the settings were loaded.
 */
package com.browserstack.config;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.utils.AccessibilityUtilityMethods;

import java.util.Arrays;

import org.testng.annotations.Test;

public class BrowserStackConfigTest {
    static {
        // Set in a static block so the path is in place before getInstance is first called in this
        // class.
        System.setProperty("browserstack.config", "src/test/resources/browserstack-settings.yml");
    }

    @Test
    public void settingsFileIsReadIntoTheGetters() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        assertEquals(config.getUserName(), "alice");
        assertEquals(config.getAccessKey(), "secret-key");
        assertEquals(config.getFramework(), "testng");
        assertTrue(config.shouldPatch());
        assertTrue(config.isTestOpsSession());
        assertFalse(config.isOBSSupportedTestNGCucumberSession());
        assertTrue(config.isAutomateSession());
        assertNull(config.getAppOptions());
        // Parallels come back boxed, so the expected value is an Integer.
        assertEquals(config.getNumberOfParallels(), Integer.valueOf(2));
        assertEquals(config.getRerunTests(), "LoginTest");
        assertTrue(config.getPercy());
        assertEquals(config.getPercyCaptureMode(), PercyCaptureMode.TESTCASE);
        // The proxy port comes back as a number, not a string.
        assertEquals(config.getProxySettings().get("proxyPort"), 3128);
        assertEquals(config.getCapabilities().get("projectName"), "Shop");
        assertEquals(config.getBrowserStackLocalOptions().get("localIdentifier"), "mine");
        assertEquals(config.getAccessibilityTags().get("includeTagsInTestingScope"), Arrays.asList("smoke"));
        assertEquals(config.getPlatforms().size(), 2);
        // Index 1 is the second platform, whose browser name is safari.
        assertEquals(config.getPlatforms().get(1).getCapabilities().get("browserName"), "safari");

        // accessibility is off in the settings, and turned on by a platform that asks for it
        assertFalse(config.isAccessibilitySession());
        // This call updates the config in place, which is why the same instance reports
        // accessibility afterwards.
        AccessibilityUtilityMethods.checkAccessibilityPlatform(config);
        assertTrue(config.isAccessibilitySession());
    }
}
