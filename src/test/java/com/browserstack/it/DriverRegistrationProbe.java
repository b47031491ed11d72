package com.browserstack.it;

import static org.testng.Assert.assertSame;

import com.browserstack.utils.BrowserStackDriverMap;


import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

/** Run under the agent by AgentIT: a driver created on a thread is that thread's. */
public class DriverRegistrationProbe {

    @Test
    public void driverIsFoundOnItsThread() throws Exception {
        RemoteWebDriver driver = HubDrivers.windowsChrome();
        int thread = (int) Thread.currentThread().getId();
        assertSame(BrowserStackDriverMap.getBrowserStackDriverMap().get(thread), driver);
        assertSame(BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get(thread).getRemoteWebDriver(), driver);
        driver.quit();
    }
}
