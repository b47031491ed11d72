/*
 * TestNG calls onTestStart and then one of the success, failure or skip callbacks, and all three
 * end callbacks share testEnded. With the SDK enabled, the start records the result for
 * cucumber-testng runs and starts the accessibility scan. The end stops that scan and, for
 * cucumber-testng runs with test reporting, posts a TestRunFinished event. Both find the driver
 * through the current thread's id, so they see only a driver stored for the thread the test runs
 * on.
 */
package com.browserstack.testNgListeners;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentCucumberDataMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.ITestListener;
import org.testng.ITestResult;

/**
 * Registered with TestNG through its service loader: starts and ends the accessibility scan of each
 * test with the thread's driver, and follows cucumber-testng scenarios for test reporting.
 */
public class BrowserStackTestListener implements ITestListener {

    private static boolean isCucumberTestNG(BrowserStackConfig config) {
        return "cucumber-testng".equals(config.getFramework());
    }

    private static RemoteWebDriver threadDriver() {
        return BrowserStackDriverMap.getCucumberStaticDriver((int) Thread.currentThread().getId());
    }

    @Override
    public void onTestStart(ITestResult result) {
        if (!UtilityMethods.getBrowserstackEnabled()) {
            return;
        }
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        if (isCucumberTestNG(config)) {
            CurrentCucumberDataMap.cucumberBeforeTests.set(result);
        }
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanStart(result, threadDriver(), config);
    }

    private void testEnded(ITestResult result) {
        if (!UtilityMethods.getBrowserstackEnabled()) {
            return;
        }
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(config, result, threadDriver());
        if (config.isOBSSupportedTestNGCucumberSession()) {
            // TestRunFinished is posted at the end of each test, with the first credential entry.
            // Any failure, including fetching the credentials, is caught and written only to the
            // debug log, so it never changes the test's outcome.
            try {
                ObservabilityUtilityMethods.requestToTestOpsV2("POST", "TestRunFinished", ObservabilityUtilityMethods.getTestOpsAuth().get(0), "api/v1/event",
                        ObservabilityUtilityMethods.populateTestDataForBSTestOps(result, null, "TestRunFinished").toJSONString(), true);
            } catch (Throwable t) {
                LogReportingAPI.observabilityDebug("[ OBSERVABILITY ] Exception in reporting TestRunFinished: " + ObservabilityUtilityMethods.getStackTraceAsString(t), false, true);
            }
        }
    }

    @Override
    public void onTestSuccess(ITestResult result) {
        testEnded(result);
    }

    @Override
    public void onTestFailure(ITestResult result) {
        testEnded(result);
    }

    @Override
    public void onTestSkipped(ITestResult result) {
        testEnded(result);
    }
}
