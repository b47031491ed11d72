/*
 * Looks up TurboScale grids by name through the stubs and checks the returned hub URLs and what
 * each lookup does to the config's Local options. An unknown grid gives an empty hub and a bare
 * caps query. The trial grid also turns Local on with its repeaters. Build details stay empty
 * until a driver session exists, then hold a build id and its dashboard URL.
 */
package com.browserstack.utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.browserstack.StubServices;
import com.browserstack.config.BrowserStackConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

public class AtsUtilityMethodsTest {
    static {
        System.setProperty("browserstack.config", "src/test/resources/stub-settings.yml");
    }

    @Test
    public void turboScaleGridsAndBuildsAreLookedUp() throws Exception {
        try (StubServices stubs = new StubServices()) {
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("gridName", "unknown-grid");
            HashMap<String, String> unknown = AtsUtilityMethods.getTurboScaleHubUrls(options);
            assertEquals(unknown.get("atsHubUrl"), "");
            // With no grid found, the Playwright URL is only the ?caps= suffix, so its prefix is
            // empty.
            assertEquals(unknown.get("atsPlaywrightHubUrl"), "?caps=");
            assertNull(BrowserStackConfig.getInstance().getBrowserStackLocalOptions());

            // not a trial grid: its hub, and no Local
            options.put("gridName", "paid-grid");
            assertEquals(AtsUtilityMethods.getTurboScaleHubUrls(options).get("atsHubUrl"), "https://hub.paid.example/wd/hub");
            assertNull(BrowserStackConfig.getInstance().getBrowserStackLocalOptions());

            options.put("gridName", "trial-grid");
            HashMap<String, String> trial = AtsUtilityMethods.getTurboScaleHubUrls(options);
            assertEquals(trial.get("atsHubUrl"), "https://hub.trial.example/wd/hub");
            assertEquals(trial.get("atsPlaywrightHubUrl"), "wss://pw.trial.example/playwright?caps=");
            // The trial lookup writes Local options into the shared config instance, so later code
            // in this JVM sees them.
            HashMap<Object, Object> local = BrowserStackConfig.getInstance().getBrowserStackLocalOptions();
            assertEquals(local.get("localIdentifier"), "ats-repeater");
            // Repeaters are joined by a comma with no spaces.
            assertEquals(local.get("custom-repeater"), "repeater-1.example,repeater-2.example");

            // No build is known before a driver is opened.
            assertTrue(AtsUtilityMethods.getTurboScaleBuildDetails().isEmpty());
            RemoteWebDriver driver = stubs.driver("windows", "chrome", "120");
            ArrayList<String> build = AtsUtilityMethods.getTurboScaleBuildDetails();
            assertEquals(build.size(), 2);
            // Element 0 is the build id and element 1 a URL ending in /dashboard/builds/ followed
            // by that id.
            assertTrue(build.get(1).endsWith("/dashboard/builds/" + build.get(0)), build.toString());
            driver.quit();
        }
    }
}
