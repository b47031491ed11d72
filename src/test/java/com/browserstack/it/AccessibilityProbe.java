/*
 * Opens one hub driver before the class's tests and quits it after all of them, so both tests
 * share a single session. The two tests differ only in their TestNG group.
 */
package com.browserstack.it;


import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** Run under the agent by AccessibilityScanIT: two tests on one Windows Chrome session. */
public class AccessibilityProbe {
    private RemoteWebDriver driver;

    @BeforeClass
    public void openSession() throws Exception {
        driver = HubDrivers.windowsChrome();
    }

    @Test(groups = "a11y")
    public void scannedTest() {
        // A plain command on the shared session, so each test sends some driver traffic.
        driver.getCurrentUrl();
    }

    @Test(groups = "other")
    public void unscannedTest() {
        driver.getCurrentUrl();
    }

    @AfterClass
    public void closeSession() {
        driver.quit();
    }
}
