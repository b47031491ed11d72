/*
 * One stub server serves the whole class. The first test creates an accessibility run and checks
 * that the token reaches both the auth data and the config's options. It then stops the run and
 * reads the create and stop calls the stubs recorded. The second test opens drivers on a page with
 * images and expects results only from Windows Chrome. Linux Chrome and Windows Firefox must give
 * empty results and an empty summary.
 */
package com.browserstack.utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.browserstack.StubServices;
import com.browserstack.accessibility.AccessibilityUtils;
import com.browserstack.config.BrowserStackConfig;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class AccessibilityServiceTest {
    static {
        System.setProperty("browserstack.config", "src/test/resources/stub-settings.yml");
    }

    private StubServices stubs;

    @BeforeClass
    public void startStubs() throws Exception {
        stubs = new StubServices();
    }

    /**
     * alwaysRun makes the stub process end even when a test or setup method failed.
     */
    @AfterClass(alwaysRun = true)
    public void stopStubs() {
        stubs.close();
    }

    @Test
    public void accessibilityRunIsCreatedAndStopped() throws Exception {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        AccessibilityUtilityMethods.createAccessibilitySession(config);
        // Index 1 holds the token, which the stubs issue with an a11y- prefix.
        String token = AccessibilityUtilityMethods.getAccessibilityAuthData().get(1);
        assertTrue(token.startsWith("a11y-"), token);
        assertEquals(config.accessibilityOptions.get("authToken"), token);
        assertTrue(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config));

        AccessibilityUtilityMethods.stopAccessibilitySession();
        // Calls are kept in the order received: create first, then stop.
        List<?> calls = (List<?>) stubs.received().get("accessibility");
        JSONObject created = (JSONObject) ((JSONObject) calls.get(0)).get("create");
        assertEquals(created.get("buildName"), "nightly");
        assertEquals(((JSONObject) created.get("source")).get("frameworkName"), "TestNG");
        assertTrue(((JSONObject) calls.get(1)).containsKey("stop"), calls.toString());
    }

    /**
     * Runs only after the first test and is skipped if that test failed.
     */
    @Test(dependsOnMethods = "accessibilityRunIsCreatedAndStopped")
    public void resultsComeFromWindowsChromeSessionsOnly() throws Exception {
        // Three img tags, one with alt text and one upper-case and unquoted; the two without alt
        // give the expected count of 2.
        String page = "data:text/html,<img src='a.png'><img src='b.png' alt='logo'><IMG src=c.png>";
        RemoteWebDriver chrome = stubs.driver("windows", "chrome", "120");
        chrome.get(page);
        List<Map<String, Object>> results = AccessibilityUtils.getResults(chrome);
        assertEquals(results.size(), 2);
        assertEquals(results.get(0).get("id"), "image-alt");
        // The count is a Long because JSON numbers are parsed as Long.
        assertEquals(AccessibilityUtils.getResultsSummary(chrome).get("issueCount"), 2L);

        // Each of these differs from Windows Chrome in only platform or only browser, and either
        // difference alone yields no results.
        for (RemoteWebDriver other : new RemoteWebDriver[]{stubs.driver("linux", "chrome", "120"), stubs.driver("windows", "firefox", "120")}) {
            other.get(page);
            assertTrue(AccessibilityUtils.getResults(other).isEmpty());
            assertTrue(AccessibilityUtils.getResultsSummary(other).isEmpty());
        }
    }
}
