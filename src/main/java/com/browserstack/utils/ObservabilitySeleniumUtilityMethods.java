/*
 * Keeps the remote Selenium driver of each Serenity 4 scenario and turns a driver's session into
 * the integrations block of a test-reporting event. addToSerenity4DriverMap files the driver under
 * the current scenario name, a dash and the platform index. getIntegrationsData looks that key up
 * and otherwise falls back to this thread's Cucumber static driver, so a driver must be added
 * before its data is asked for.
 */
package com.browserstack.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.remote.RemoteWebDriver;

public class ObservabilitySeleniumUtilityMethods {
    /** Drivers of Serenity 4 scenarios, by scenario name and platform index. */
    private static final ConcurrentHashMap<String, RemoteWebDriver> serenity4DriverMap = new ConcurrentHashMap<String, RemoteWebDriver>();

    public static void addToSerenity4DriverMap(RemoteWebDriver driver) {
        String testName = CurrentTestMap.getSerenity4CurrentTestName();
        if (testName != null) {
            // Key example: scenario "Login" on platform 1 gives "Login-1", and a later driver
            // under the same key replaces the earlier one; with no current scenario name nothing
            // is stored.
            serenity4DriverMap.put(testName + '-' + UtilityMethods.getRunningPlatformIndex(), driver);
        }
    }

    /** The remote session's id and capabilities, of the Serenity 4 key's driver or else the thread's; empty when there is none. */
    @SuppressWarnings("unchecked")
    public static JSONObject getIntegrationsData(Object unused, String serenity4Key) {
        JSONObject integrations = new JSONObject();
        RemoteWebDriver driver = serenity4Key == null ? null : serenity4DriverMap.get(serenity4Key);
        if (driver == null) {
            // Fallback when no key was given or the key has no driver: the driver recorded for
            // this thread's id.
            driver = BrowserStackDriverMap.getCucumberStaticDriver((int) Thread.currentThread().getId());
        }
        // A driver without a session id adds nothing, so the answer stays an empty object.
        if (driver != null && driver.getSessionId() != null) {
            JSONObject session = new JSONObject();
            session.put("session_id", driver.getSessionId().toString());
            // The capabilities go to JSON text and back to a Map so nested values become plain
            // maps and lists that the JSON object can hold.
            session.put("capabilities", new JSONObject(new Json().toType(new Json().toJson(driver.getCapabilities().asMap()), Map.class)));
            integrations.put("browserstack", session);
        }
        return integrations;
    }
}
